// Stand-in for the SafeDK runtime.
package com.safedk.android.analytics.brandsafety;

import android.content.Intent;
import com.safedk.android.utils.Logger;

public class BrandSafetyUtils {
    public static void detectAdClick(Intent intent, String sdk) {
        Logger.d(sdk + "|detectAdClick " + intent);
    }
}
