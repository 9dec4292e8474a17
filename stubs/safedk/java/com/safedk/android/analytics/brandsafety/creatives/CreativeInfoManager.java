// Stand-in for the SafeDK runtime.
package com.safedk.android.analytics.brandsafety.creatives;

import java.io.FileOutputStream;

public class CreativeInfoManager {
    public static FileOutputStream a(String sdk, String path, FileOutputStream fos) {
        return fos;
    }
}
