// Stand-in for the SafeDK runtime.
package com.safedk.android.internal.partials;

import android.content.Intent;
import android.provider.MediaStore;
import com.safedk.android.internal.DexBridge;
import java.util.Arrays;

public class CameraBridge {
    public static boolean isCameraEnabled(String sdk) {
        return DexBridge.isEnabled(sdk, "camera");
    }

    public static boolean isIntentCameraAction(Intent intent) {
        return Arrays.asList(MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE,
                MediaStore.ACTION_IMAGE_CAPTURE_SECURE, MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA,
                MediaStore.INTENT_ACTION_VIDEO_CAMERA).contains(intent.getAction());
    }
}
