/*
 * One activity that can receive a share, read from its ResolveInfo, plus the behaviour flags the
 * API set for its package, 0 when the API sent none.
 */
package co.garlador.garlador;

import android.content.ComponentName;
import android.content.pm.ResolveInfo;

class ShareTarget {
    private final ResolveInfo resolveInfo;
    private final int flags;

    ShareTarget(ResolveInfo resolveInfo, int flags) {
        this.resolveInfo = resolveInfo;
        this.flags = flags;
    }

    String getPackageName() {
        return resolveInfo.activityInfo.packageName;
    }

    String getActivityName() {
        return resolveInfo.activityInfo.name;
    }

    int getFlags() {
        return flags;
    }

    int getLabelRes() {
        return resolveInfo.activityInfo.labelRes;
    }

    int getIconRes() {
        return resolveInfo.getIconResource();
    }

    /**
     * The channel is the component's short form, e.g. "com.example.mail/.ComposeActivity".
     */
    static String normalizeChannel(String packageName, String className) {
        // The class name is written relative to the package when it lies inside it, and in full
        // otherwise.
        return new ComponentName(packageName, className).flattenToShortString();
    }
}
