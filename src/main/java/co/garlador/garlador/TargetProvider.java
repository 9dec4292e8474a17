package co.garlador.garlador;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The installed share targets, the most selected first.
 */
class TargetProvider {
    private static final String SELECTIONS_PREFIX = "garlador-selections:";

    private final Context context;
    private final SharedPreferences prefs;
    private final ShareQueue shareQueue;

    TargetProvider(Context context, SharedPreferences prefs, ShareQueue shareQueue) {
        this.context = context;
        this.prefs = prefs;
        this.shareQueue = shareQueue;
    }

    List<ShareTarget> getTargets(boolean hasGif, Map<String, Integer> behaviors) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType(hasGif ? "image/gif" : "image/*");
        List<ShareTarget> targets = new ArrayList<>();
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, 0)) {
            Integer flags = behaviors.get(info.activityInfo.packageName);
            targets.add(new ShareTarget(info, flags == null ? 0 : flags));
        }
        // Sorted by count, highest first, because b is compared before a; Collections.sort is
        // stable, so ties keep the package manager's order.
        Collections.sort(targets, (a, b) -> Integer.compare(selections(b), selections(a)));
        return targets;
    }

    private int selections(ShareTarget target) {
        return prefs.getInt(SELECTIONS_PREFIX + target.getPackageName() + "/" + target.getActivityName(), 0);
    }

    void recordSelection(String packageName, String className) {
        // The same key form selections reads, e.g.
        // garlador-selections:com.example.mail/com.example.mail.ComposeActivity.
        String key = SELECTIONS_PREFIX + packageName + "/" + className;
        prefs.edit().putInt(key, prefs.getInt(key, 0) + 1).apply();
    }

    /**
     * Has the share behaviours loaded from the API.
     */
    void refresh() {
        shareQueue.loadBehaviors();
    }
}
