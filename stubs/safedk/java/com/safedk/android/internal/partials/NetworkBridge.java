// Stand-in for the SafeDK runtime.
package com.safedk.android.internal.partials;

import com.safedk.android.internal.DexBridge;

public class NetworkBridge {
    public static boolean isNetworkEnabled(String sdk) {
        return DexBridge.isEnabled(sdk, "network");
    }
}
