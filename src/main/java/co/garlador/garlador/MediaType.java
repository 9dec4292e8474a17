package co.garlador.garlador;

import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;

import com.safedk.android.internal.partials.GarladorFilesBridge;

import java.io.File;

enum MediaType {
    IMAGE(".png"), VIDEO(".mp4"), GIF(".gif");

    final String extension;

    MediaType(String extension) {
        this.extension = extension;
    }

    /**
     * An existing file of this type is used as it is; otherwise the recording's file of this type
     * in the SDK's folder, which GarladorFileProvider serves.
     */
    File getFile(Context context, String recordingId, @Nullable String existing) {
        if (existing != null && existing.endsWith(extension)) {
            return new File(existing);
        }
        File folder = new File(context.getFilesDir(), "garlador");
        GarladorFilesBridge.fileMkdirs(folder);
        return new File(folder, recordingId + extension);
    }

    // GIF encoding and GifImageView need API 18.
    boolean isSupported(Context context) {
        return this != GIF || Build.VERSION.SDK_INT >= 18;
    }
}
