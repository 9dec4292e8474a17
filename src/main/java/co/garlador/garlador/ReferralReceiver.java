/*
 * Handles broadcasts that carry a "referrer" string extra. onReceive checks that the "co.garlador"
 * SDK id is enabled and times the work with StartTimeStats. It then hands the intent to
 * onReceiveReferral, which validates the extra with DeepLinkValidator and passes it as a Uri to
 * Garlador.handleDeepLink. The constructors chain so that a debug log is written before the
 * superclass constructor and a start measure is taken after it; the public constructor stops that
 * measure last. intentGetStringExtra reads extras without failing on a null intent.
 */
package co.garlador.garlador;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.Keep;
import android.support.annotation.Nullable;

import com.safedk.android.analytics.StartTimeStats;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

public class ReferralReceiver extends BroadcastReceiver {

    public ReferralReceiver() {
        // Passing logConstruction()'s result as an argument is what makes it run before super();
        // the private constructor never reads that argument.
        this(logConstruction());
        StartTimeStats.getInstance().stopMeasure("Lco/garlador/garlador/ReferralReceiver;-><init>()V");
    }

    private ReferralReceiver(StartTimeStats stats) {
        super();
        Logger.d("Garlador|SafeDK: Execution> Lco/garlador/garlador/ReferralReceiver;-><init>()V");
        DexBridge.startMeasureIfSDKEnabled("co.garlador|Lco/garlador/garlador/ReferralReceiver;-><init>()V");
    }

    // Logs the construction before the delegating constructor call runs
    private static StartTimeStats logConstruction() {
        Logger.d("Garlador|SafeDK: Execution> Lco/garlador/garlador/ReferralReceiver;-><init>()V");
        return StartTimeStats.getInstance();
    }

    @Keep
    @Override
    public void onReceive(@Nullable Context context, @Nullable Intent intent) {
        Logger.d("Garlador|SafeDK: Execution> Lco/garlador/garlador/ReferralReceiver;->onReceive(Landroid/content/Context;Landroid/content/Intent;)V");
        if (!DexBridge.isSDKEnabled("co.garlador")) {
            return;
        }
        // Timing starts only after the enabled check, so a disabled SDK records no measure for
        // onReceive.
        StartTimeStats stats = StartTimeStats.getInstance();
        stats.startMeasure("co.garlador",
                "Lco/garlador/garlador/ReferralReceiver;->onReceive(Landroid/content/Context;Landroid/content/Intent;)V");
        onReceiveReferral(context, intent);
        stats.stopMeasure("Lco/garlador/garlador/ReferralReceiver;->onReceive(Landroid/content/Context;Landroid/content/Intent;)V");
    }

    /**
     * Forwards the referrer extra to Garlador.handleDeepLink only when DeepLinkValidator accepts
     * it. RuntimeExceptions are logged and swallowed, so a malformed referral cannot escape
     * onReceive.
     */
    @Keep
    public void onReceiveReferral(Context context, Intent intent) {
        long start = System.nanoTime();
        try {
            // onReceive accepts a null intent, and this guard returns before intentGetStringExtra
            // is reached with it.
            if (intent == null) {
                Log.log("Received null intent");
                return;
            }

            // Null when the intent has no "referrer" extra; the log line below then prints "null".
            String receivedIntentString = intentGetStringExtra(intent, "referrer");

            Log.log("Received the following intent " + receivedIntentString);

            if (!DeepLinkValidator.isValid(receivedIntentString)) {
                return;
            }

            // handle the deep link
            Garlador.handleDeepLink(Uri.parse(receivedIntentString));

            // Timing is logged only when the link was handed on, not on the null, invalid or
            // exception paths.
            Log.logTime("ReferralReceiver.onReceive", start);
        } catch (RuntimeException e) {
            Log.log(e);
        }
    }

    public static String intentGetStringExtra(Intent intent, String name) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Intent;->getStringExtra(Ljava/lang/String;)Ljava/lang/String;");
        if (intent == null) {
            return (String) DexBridge.generateEmptyObject("Ljava/lang/String;");
        }
        return intent.getStringExtra(name);
    }
}
