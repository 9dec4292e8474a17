/*
 * Static replacements for Thread.start and Executor.execute that log a debug line, report the
 * fixed tag through ThreadBridge, then make the real call, keeping no state between calls.
 */
package com.safedk.android.internal.partials;

import com.safedk.android.utils.Logger;

import java.util.concurrent.Executor;

/**
 * Wraps thread start and executor submission, reporting each under "co.garlador" before handing
 * off.
 */
public class GarladorThreadBridge {
    
    public static void threadStart(Thread thread) {
        Logger.d("GarladorThread|SafeDK: Partial-Thread> Lcom/safedk/android/internal/partials/GarladorThreadBridge;->threadStart(Ljava/lang/Thread;)V");
        ThreadBridge.sendThreadReport("co.garlador" );

        // Starting only after the report means the report precedes any code the new thread runs.
        thread.start();
    }

    public static void executorExecute(Executor executor, Runnable runnable) {
        Logger.d("GarladorThread|SafeDK: Partial-Thread> Lcom/safedk/android/internal/partials/GarladorThreadBridge;->executorExecute(Ljava/util/concurrent/Executor;Ljava/lang/Runnable;)V");
        ThreadBridge.sendThreadReport("co.garlador" );

        // If execute throws, the report has already been sent.
        executor.execute(runnable);
    }

}
