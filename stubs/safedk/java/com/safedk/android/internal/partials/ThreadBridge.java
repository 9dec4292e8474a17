// Stand-in for the SafeDK runtime.
package com.safedk.android.internal.partials;

import com.safedk.android.utils.Logger;

public class ThreadBridge {
    public static void sendThreadReport(String sdk) {
        Logger.d(sdk + "|sendThreadReport");
    }
}
