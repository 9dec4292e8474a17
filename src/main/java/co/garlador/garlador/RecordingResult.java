/*
 * Pairs a recording's config with that config's overflow strategy, and the strategy holds the
 * frames. The constructor binds the strategy to this session and sends it STARTED. After that,
 * each recordFrame call asks the strategy for a frame and adds any frame it returns. A media path
 * set from outside is checked first in isVideo, while hasMedia and isGif look at both the path and
 * the frames.
 */
package co.garlador.garlador;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.util.List;

/**
 * One recording session: its frames, kept by the config's overflow strategy, or a media file the
 * game recorded itself.
 */
class RecordingResult {
    private final ImmutableRecordingConfig config;
    private final BaseOverflowStrategy strategy;
    private volatile String mediaPath;

    RecordingResult(final ImmutableRecordingConfig config) {
        this.config = config;
        strategy = config.recordingOverflowStrategy;
        strategy.attachSession(this);
        // Sent only after attachSession, so the strategy already knows which session is starting.
        strategy.onEvent(RecordingEvent.STARTED);
    }

    /**
     * Offers a captured image to the strategy; true when it became a frame.
     */
    boolean recordFrame(final Bitmap bitmap) {
        final RecordingFrame frame = strategy.handleFrameRequest(new FrameRequest(bitmap));
        // A null frame means the strategy turned the image down, e.g. the stop strategy once it is
        // full, and nothing is added.
        if (frame == null) {
            return false;
        }
        strategy.addFrame(frame);
        return true;
    }

    ImmutableRecordingConfig getConfig() {
        return config;
    }

    @NonNull
    String getRecordingId() {
        return config.getRecordingId();
    }

    @NonNull
    List<File> getFrames() {
        return strategy.getFrames();
    }

    @Nullable
    String getMediaPath() {
        return mediaPath;
    }

    void setMediaPath(@Nullable final String mediaPath) {
        this.mediaPath = mediaPath;
    }

    boolean hasMedia() {
        return mediaPath != null || !getFrames().isEmpty();
    }

    boolean isVideo() {
        // Read once into a local so that the null check and endsWith see the same value even if
        // setMediaPath runs on another thread between them.
        final String path = mediaPath;
        return path != null && path.endsWith(MediaType.VIDEO.extension);
    }

    boolean isGif() {
        // Frames count as a GIF only while no video path is set.
        return !isVideo() && !getFrames().isEmpty();
    }
}
