// Stand-in for the SafeDK runtime.
package com.safedk.android.internal.partials;

import com.safedk.android.internal.DexBridge;

public class FilesBridge {
    public static boolean isFilesEnabled(String sdk) {
        return DexBridge.isEnabled(sdk, "files");
    }
}
