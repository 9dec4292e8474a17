package co.garlador.garlador;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.Nullable;

import com.safedk.android.internal.partials.GarladorFilesBridge;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A recording's frames as numbered PNG files in garlador/frames/<recordingId>, oldest first.
 */
class FrameStore {
    private final File folder;
    private final LinkedList<File> frames = new LinkedList<>();
    private int nextNumber;

    FrameStore(final Context context, final String recordingId) {
        folder = new File(new File(context.getFilesDir(), "garlador/frames"), recordingId);
    }

    /**
     * Writes the bitmap to the next numbered file; null when it could not be written.
     */
    @Nullable
    synchronized RecordingFrame write(final Bitmap bitmap) {
        GarladorFilesBridge.fileMkdirs(folder);
        final File file = new File(folder, nextNumber++ + ".png");
        return CodecRegistry.getInstance().getCodec().encode(bitmap, file) ? new RecordingFrame(file) : null;
    }

    synchronized void add(final RecordingFrame frame) {
        frames.add(frame.file);
    }

    synchronized int size() {
        return frames.size();
    }

    synchronized void dropFirst() {
        GarladorFilesBridge.fileDelete(frames.removeFirst());
    }

    /**
     * Deletes every file in the folder, also those left by an earlier process.
     */
    synchronized void clear() {
        frames.clear();
        final File[] files = GarladorFilesBridge.fileListFiles(folder);
        if (files == null) {
            return;
        }
        for (File file : files) {
            GarladorFilesBridge.fileDelete(file);
        }
    }

    synchronized List<File> getFrameFiles() {
        return new ArrayList<>(frames);
    }
}
