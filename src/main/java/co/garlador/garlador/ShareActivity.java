/*
 * Runs a share as its own short-lived activity. onCreate checks that the SDK id is enabled;
 * handleCreate then reads a share Intent and a share id from the launching intent and starts the
 * share for result with request code 0. onActivityResult reports success (RESULT_OK) and the share
 * id to the CodecRegistry implementation, clears SharingManager's in-progress flag and finishes.
 * shareId is the state carried across recreation through onSaveInstanceState and
 * onRestoreInstanceState, so a restored instance skips relaunching and still reports the right id.
 * Touch events pass through DetectTouchUtils before normal dispatch.
 */
package co.garlador.garlador;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.view.MotionEvent;

import com.safedk.android.analytics.StartTimeStats;
import com.safedk.android.analytics.brandsafety.BrandSafetyUtils;
import com.safedk.android.analytics.brandsafety.DetectTouchUtils;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.internal.partials.GarladorCameraBridge;
import com.safedk.android.utils.Logger;

/**
 * Activity that starts a share intent and reports the result of the share.
 */
public class ShareActivity extends Activity {

    /**
     * Read from EXTRA_SHARE_ID at first creation, null if that extra is absent, and handed to
     * onShareResult when the share returns.
     */
    private String shareId;

    /**
     * System.nanoTime() at which the full share flow started, logged when positive
     */
    static volatile long fullShareNanos;

    public ShareActivity() {
        this(logConstruction());
        StartTimeStats.getInstance().stopMeasure("Lco/garlador/garlador/ShareActivity;-><init>()V");
    }

    private ShareActivity(StartTimeStats stats) {
        super();
        Logger.d("Garlador|SafeDK: Execution> Lco/garlador/garlador/ShareActivity;-><init>()V");
        DexBridge.startMeasureIfSDKEnabled("co.garlador|Lco/garlador/garlador/ShareActivity;-><init>()V");
    }

    // Logs the construction before the delegating constructor call runs
    private static StartTimeStats logConstruction() {
        Logger.d("Garlador|SafeDK: Execution> Lco/garlador/garlador/ShareActivity;-><init>()V");
        return StartTimeStats.getInstance();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
    	Logger.d("Garlador|SafeDK: Execution> Lco/garlador/garlador/ShareActivity;->onCreate(Landroid/os/Bundle;)V");
    	// Activity requires super.onCreate on every path, so the disabled branch calls it before
    	// finishing at once.
    	if (!DexBridge.isSDKEnabled("co.garlador")){
    		super.onCreate(savedInstanceState);
    		finish();
    		return;
    	}
    	StartTimeStats stats = StartTimeStats.getInstance();
    	stats.startMeasure("co.garlador","Lco/garlador/garlador/ShareActivity;->onCreate(Landroid/os/Bundle;)V");
    	handleCreate(savedInstanceState);
    	stats.stopMeasure("Lco/garlador/garlador/ShareActivity;->onCreate(Landroid/os/Bundle;)V");
    }

  protected void handleCreate(Bundle savedInstanceState) {
        long start = System.nanoTime();
        try {
            super.onCreate(savedInstanceState);
            // onSaveInstanceState always writes this key, even with a null id, so any restored
            // instance takes this branch and waits for the pending result instead of opening a
            // second share.
            if (savedInstanceState != null && savedInstanceState.containsKey("EXTRA_SHARE_ID")) {
                Log.log("Restored ShareActivity, no need to recreate share modal. Aborting");
                Log.logTime("ShareActivity.restored", start);
                return;
            }
            Intent launchingIntent = getIntent();
            // An extra that is present but is not an Intent makes this cast throw
            // ClassCastException, which the catch below logs before finishing.
            Intent shareIntent = (Intent) intentGetParcelableExtra(launchingIntent, "EXTRA_SHARE_INTENT");
            shareId = intentGetStringExtra(launchingIntent, "EXTRA_SHARE_ID");

            if (shareIntent == null) {
                Log.log("No share intent detected, aborting");
                finish();
                return;
            }

            /*
             * Start another activity requesting to share
             */
            wrapStartActivityForResult(this, shareIntent, 0);

            Log.logTime("ShareActivity.onCreate", start);
            if(fullShareNanos>0)Log.logTime("fullShare", fullShareNanos);
        } catch (RuntimeException e) {
            Log.log(e);
            finish();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Brings back the id written by onSaveInstanceState, so onActivityResult can report it
        // after recreation.
        this.shareId = savedInstanceState.getString("EXTRA_SHARE_ID");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("EXTRA_SHARE_ID", this.shareId);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            long start = System.nanoTime();
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode == 0) { // Co-incidentally, this is also the requestCode we used to
                // start the share intent.
                CodecRegistry.getInstance(this.getApplicationContext()).getImplementation()
                        .onShareResult(resultCode == RESULT_OK, shareId);
                Log.logTime("ShareActivity.onActivityResult", start);
            }
        } catch (RuntimeException e) {
            Log.log(e);
        } finally {
            // In finally, so the in-progress flag is cleared and the activity closes for every
            // request code, including when onShareResult throws.
            SharingManager.clearShareInProgress();
            finish();
        }
    }

    /**
     * A null intent yields DexBridge.generateEmptyObject for the Parcelable type rather than a
     * NullPointerException; otherwise the named extra or null.
     */
    public static Parcelable intentGetParcelableExtra(Intent intent, String name) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Intent;->getParcelableExtra(Ljava/lang/String;)Landroid/os/Parcelable;");
        if (intent == null) {
            return (Parcelable) DexBridge.generateEmptyObject("Landroid/os/Parcelable;");
        }
        return intent.getParcelableExtra(name);
    }

    /**
     * Same null handling as intentGetParcelableExtra, for String extras.
     */
    public static String intentGetStringExtra(Intent intent, String name) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Intent;->getStringExtra(Ljava/lang/String;)Ljava/lang/String;");
        if (intent == null) {
            return (String) DexBridge.generateEmptyObject("Ljava/lang/String;");
        }
        return intent.getStringExtra(name);
    }

    /**
     * A null intent is a no-op. Otherwise the intent goes through ad-click detection and then
     * GarladorCameraBridge. When that bridge skips the launch, no result comes back for
     * requestCode.
     */
    public static void wrapStartActivityForResult(Activity activity, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lco/garlador/garlador/ShareActivity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        // Ad-click detection sees the intent before the camera gate decides whether it is
        // launched.
        BrandSafetyUtils.detectAdClick(intent, "co.garlador");
        GarladorCameraBridge.activityStartActivityForResult(activity, intent, requestCode);
    }

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		DexBridge.isSDKEnabled("co.garlador");
		// Every touch is reported to DetectTouchUtils first; whether the event is consumed is
		// still decided by the superclass.
		DetectTouchUtils.activityOnTouch(ev);
		return super.dispatchTouchEvent(ev);
	}
}
