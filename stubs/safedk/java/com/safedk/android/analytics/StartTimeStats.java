// Stand-in for the SafeDK runtime.
package com.safedk.android.analytics;

import java.util.HashMap;
import java.util.Map;

public class StartTimeStats {
    private static final StartTimeStats INSTANCE = new StartTimeStats();
    private final Map<String, Long> starts = new HashMap<>();
    private final Map<String, Long> totals = new HashMap<>();

    public static StartTimeStats getInstance() {
        return INSTANCE;
    }

    public synchronized void startMeasure(String sdk, String method) {
        starts.put(method, System.nanoTime());
    }

    public synchronized void stopMeasure(String method) {
        Long start = starts.remove(method);
        if (start != null) totals.merge(method, System.nanoTime() - start, Long::sum);
    }
}
