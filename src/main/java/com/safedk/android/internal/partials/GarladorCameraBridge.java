/*
 * Wraps Context.startActivity and Activity.startActivityForResult so that a launch happens only
 * when CameraBridge allows it for the SDK id.
 */
package com.safedk.android.internal.partials;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.safedk.android.utils.Logger;

/**
 * Gates activity launches on camera permission for co.garlador. A blocked launch is skipped
 * silently, with no exception or callback.
 */
public class GarladorCameraBridge {
    public static void activityStartActivity(final Context targetInstance, final Intent intent) {
        Logger.d("GarladorCamera|SafeDK: Partial-Camera> Lcom/safedk/android/internal/partials/GarladorCameraBridge;->activityStartActivity(Landroid/content/Context;Landroid/content/Intent;)V");
        // The launch proceeds if camera use is enabled or the intent is not a camera action, so
        // only camera-action intents are dropped, and only while camera use is disabled.
        if (CameraBridge.isCameraEnabled("co.garlador") || !CameraBridge.isIntentCameraAction(intent)) {
            targetInstance.startActivity(intent);
        }
    }

    public static void activityStartActivityForResult(final Activity targetInstance, final Intent intent, final int requestCode) {
        Logger.d("GarladorCamera|SafeDK: Partial-Camera> Lcom/safedk/android/internal/partials/GarladorCameraBridge;->activityStartActivityForResult(Landroid/app/Activity;Landroid/content/Intent;I)V");
        // Same test as activityStartActivity, applied before startActivityForResult.
        if (CameraBridge.isCameraEnabled("co.garlador") || !CameraBridge.isIntentCameraAction(intent)) {
            targetInstance.startActivityForResult(intent, requestCode);
        }
    }

}
