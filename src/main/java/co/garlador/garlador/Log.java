/*
 * Wraps android.util.Log under one tag at info, verbose, warn, error and debug levels. Throwables
 * are logged as full stack traces. logTime, logTiming and timing all print the same
 * elapsed-milliseconds line.
 */
package co.garlador.garlador;

import java.util.Locale;

/**
 * The SDK's logging, to android.util.Log under one tag. A text that holds a '%' is a format for
 * the arguments; any other text is a key followed by its value.
 */
final class Log {
    private static final String TAG = "Garlador";

    private Log() {
    }

    /**
     * text("count", 3) gives "count: 3", and text("took %d ms", 5) gives "took 5 ms". In the key
     * form, arguments after the first are dropped, and a text with no arguments is returned
     * unchanged even if it holds '%'.
     */
    private static String text(String text, Object... args) {
        if (args.length == 0) {
            return text;
        }
        if (text.contains("%")) {
            return String.format(Locale.ENGLISH, text, args);
        }
        return text + ": " + args[0];
    }

    static void log(String text, Object... args) {
        android.util.Log.i(TAG, text(text, args));
    }

    static void log(Throwable throwable) {
        android.util.Log.i(TAG, stackTraceOf(throwable));
    }

    static void logTime(String name, long startNanos) {
        // Integer division truncates, so 2,500,000 ns prints as 2 ms.
        log(name + " took %d ms", (System.nanoTime() - startNanos) / 1000000);
    }

    static void logTiming(String name, long startNanos) {
        logTime(name, startNanos);
    }

    static void timing(String name, long startNanos) {
        logTime(name, startNanos);
    }

    static void logValue(String key, int value) {
        log(key, value);
    }

    static void trace(String text, Object... args) {
        android.util.Log.v(TAG, text(text, args));
    }

    static void traceCount(String key, int count) {
        trace(key, count);
    }

    static void warn(String text) {
        android.util.Log.w(TAG, text);
    }

    static void warn(Throwable throwable) {
        android.util.Log.w(TAG, stackTraceOf(throwable));
    }

    /**
     * The format is always applied, unlike text(), which checks for '%' first.
     */
    static void warnFormat(String format, Object... args) {
        warn(String.format(Locale.ENGLISH, format, args));
    }

    static void error(Throwable throwable) {
        android.util.Log.e(TAG, stackTraceOf(throwable));
    }

    static void debug(String text) {
        android.util.Log.d(TAG, text);
    }

    static String stackTraceOf(Throwable throwable) {
        return android.util.Log.getStackTraceString(throwable);
    }
}
