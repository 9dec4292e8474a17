// Stand-in for the SafeDK runtime.
package com.safedk.android.analytics.brandsafety;

import android.view.MotionEvent;

public class DetectTouchUtils {
    public static void activityOnTouch(MotionEvent event) {
    }
}
