// Stand-in for the SafeDK runtime.
package com.safedk.android.internal;

import com.safedk.android.analytics.StartTimeStats;

public class DexBridge {
    public static boolean isEnabled(String sdk, String permission) {
        String key = "safedk." + sdk;
        return !"false".equals(System.getProperty(key))
                && (permission == null || !"false".equals(System.getProperty(key + "." + permission)));
    }

    public static boolean isSDKEnabled(String sdk) {
        return isEnabled(sdk, null);
    }

    public static boolean startMeasureIfSDKEnabled(String sdkAndMethod) {
        String[] parts = sdkAndMethod.split("\\|", 2);
        if (!isSDKEnabled(parts[0])) return false;
        StartTimeStats.getInstance().startMeasure(parts[0], parts[1]);
        return true;
    }

    public static Object generateEmptyObject(String typeDescriptor) {
        if (typeDescriptor.equals("Ljava/lang/String;")) return "";
        try {
            String name = typeDescriptor.substring(1, typeDescriptor.length() - 1).replace('/', '.');
            return Class.forName(name).getConstructor().newInstance();
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }
}
