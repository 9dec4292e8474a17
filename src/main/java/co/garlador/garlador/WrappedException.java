/*
 * Builds the RuntimeException that wraps callback failures, with a message and cause chosen by
 * whether the SDK id is enabled. The constructors log, start a measure whose boolean result picks
 * the message, and then stop the measure in the package-private constructor.
 */
package co.garlador.garlador;

import android.support.annotation.Keep;

import com.safedk.android.analytics.StartTimeStats;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

/**
 * Wraps an exception thrown while running a callback.
 */
@Keep
class WrappedException extends RuntimeException {
    WrappedException(Throwable cause) {
        this(cause, logConstruction());
        StartTimeStats.getInstance().stopMeasure("Lco/garlador/garlador/WrappedException;-><init>(Ljava/lang/Throwable;)V");
    }

    private WrappedException(Throwable cause, StartTimeStats stats) {
        // startMeasure's return value is the enabled flag the last constructor uses to pick the
        // message.
        this(cause, startMeasure());
    }

    // When the SDK is disabled only the disabled message is set, without a cause
    private WrappedException(Throwable cause, boolean sdkEnabled) {
        // When enabled, cause must be non-null; for a cause whose message is "boom", the message
        // is the fixed text ending in "boom".
        super(sdkEnabled
                ? "Got exception while running a callback. See \"Caused by...\" below for the full stacktrace: "
                        + cause.getLocalizedMessage()
                : "SafeDK: SDK co.garlador has been disabled");
        // initCause is allowed because super(String) leaves the cause unset, and it may only be
        // called once.
        if (sdkEnabled) {
            initCause(cause);
        }
    }

    private static StartTimeStats logConstruction() {
        Logger.d("Garlador|SafeDK: Execution> Lco/garlador/garlador/WrappedException;-><init>(Ljava/lang/Throwable;)V");
        return StartTimeStats.getInstance();
    }

    private static boolean startMeasure() {
        Logger.d("Garlador|SafeDK: Execution> Lco/garlador/garlador/WrappedException;-><init>(Ljava/lang/Throwable;)V");
        return DexBridge.startMeasureIfSDKEnabled("co.garlador|Lco/garlador/garlador/WrappedException;-><init>(Ljava/lang/Throwable;)V");
    }
}
