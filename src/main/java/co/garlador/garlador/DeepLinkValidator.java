/*
 * Gathers static helpers: checking a referrer link, starting named background handlers, copying
 * raw resources and assets into files, copying streams, and naming, listing and sorting media
 * files. It also posts callbacks to the main thread. Resource and asset copies share one folder
 * under the app's files directory, and failures there are logged and turned into null.
 */
package co.garlador.garlador;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.safedk.android.internal.partials.GarladorFilesBridge;
import com.safedk.android.internal.partials.GarladorThreadBridge;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

/**
 * The SDK's static utilities.
 */
final class DeepLinkValidator {
    private DeepLinkValidator() {
    }

    /**
     * A referrer is valid when it is an absolute http(s) link that carries a share id.
     */
    static boolean isValid(@Nullable String referrer) {
        // A null referrer is never valid.
        if (referrer == null) {
            return false;
        }
        Uri uri = Uri.parse(referrer);
        String scheme = uri.getScheme();
        return ("http".equals(scheme) || "https".equals(scheme)) && uri.isHierarchical()
                && uri.getHost() != null
                && uri.getQueryParameter(Share.SHARE_ID_PARAMETER) != null;
    }

    /**
     * getLooper blocks until the started thread has made its looper, so the Handler is usable at
     * once.
     */
    static Handler createHandler(String name) {
        HandlerThread thread = new HandlerThread(name);
        GarladorThreadBridge.threadStart(thread);
        return new Handler(thread.getLooper());
    }

    @Nullable
    static File resourceToFile(Context context, int resourceId) {
        try (InputStream in = context.getResources().openRawResource(resourceId)) {
            return copyToFile(context, in, "fallback-" + resourceId + ".png");
        } catch (IOException | RuntimeException e) {
            Log.warn(e);
            return null;
        }
    }

    @Nullable
    static File assetToFile(Context context, String assetName) {
        try (InputStream in = context.getAssets().open(assetName)) {
            // Only the last path segment names the copy, so "frames/a.png" becomes "a.png", and
            // two assets with the same last segment share one file.
            return copyToFile(context, in, Uri.parse(assetName).getLastPathSegment());
        } catch (IOException | RuntimeException e) {
            Log.warn(e);
            return null;
        }
    }

    // The copy lies in the SDK's folder, which GarladorFileProvider serves.
    private static File copyToFile(Context context, InputStream in, String name) throws IOException {
        File folder = new File(context.getFilesDir(), "garlador");
        GarladorFilesBridge.fileMkdirs(folder);
        File file = new File(folder, name);
        try (OutputStream out = GarladorFilesBridge.fileOutputStreamCtor(file)) {
            copy(in, out);
        }
        return file;
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // Copying stops when read returns 0 or -1.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }

    static String getAppKeywords(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * The runnable is posted to the main looper and runs later on the main thread, not before this
     * method returns.
     */
    static void notifyCallback(Garlador.ShareCallback callback, Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * The folder that keeps media whose upload failed, for the next start.
     */
    static File getMediaDirectory(Context context) {
        File folder = new File(context.getFilesDir(), "garlador/media");
        GarladorFilesBridge.fileMkdirs(folder);
        return folder;
    }

    /**
     * The name from its last dot, e.g. ".gif".
     */
    static String getFileKey(File file) {
        String name = GarladorFilesBridge.fileGetName(file);
        // "clip.gif" gives ".gif". A name with no dot gives lastIndexOf -1, clamped to 0, so
        // "clip" returns "clip" whole.
        return name.substring(Math.max(0, name.lastIndexOf('.')));
    }

    /**
     * By last-modified time, oldest first when ascending.
     */
    static List<File> sortFiles(List<File> files, boolean ascending) {
        // The list is sorted in place, and the same list object is returned.
        Collections.sort(files, (a, b) -> ascending
                ? Long.compare(a.lastModified(), b.lastModified())
                : Long.compare(b.lastModified(), a.lastModified()));
        return files;
    }
}
