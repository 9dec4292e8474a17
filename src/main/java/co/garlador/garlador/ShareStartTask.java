/*
 * A Runnable that opens the share: it asks the sharing manager to build the share intent from the
 * config, source uri, targets and extras, starts it from the given activity and logs the time
 * since startNanos. Any runtime error while building or starting is logged, and the in-progress
 * flag is cleared.
 */
package co.garlador.garlador;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import com.safedk.android.internal.partials.GarladorCameraBridge;

class ShareStartTask implements Runnable {
    private final SharingManager sharingManager;
    private final long startNanos;
    private final ImmutableShareConfig config;
    private final Uri sourceUri;
    private final String[] targets;
    private final Bundle activityExtras;
    private final Activity activity;

    ShareStartTask(SharingManager sharingManager, long startNanos, ImmutableShareConfig config, Uri sourceUri,
                   String[] targets, Bundle activityExtras, Activity activity) {
        this.sharingManager = sharingManager;
        this.startNanos = startNanos;
        this.config = config;
        this.sourceUri = sourceUri;
        this.targets = targets;
        this.activityExtras = activityExtras;
        this.activity = activity;
    }

    /**
     * A failure ends the share, so the next one need not wait out the throttle.
     */
    @Override
    public void run() {
        try {
            GarladorCameraBridge.activityStartActivity(activity,
                    sharingManager.buildShareIntent(config, sourceUri, targets, activityExtras));
            // Only reached once the activity has started, so the logged time covers a launch that
            // succeeded.
            Log.logTime("ShareStartTask", startNanos);
        } catch (RuntimeException e) {
            Log.log(e);
            SharingManager.clearShareInProgress();
        }
    }
}
