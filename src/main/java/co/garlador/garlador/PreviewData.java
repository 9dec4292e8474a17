package co.garlador.garlador;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A recording's frames in order with their display delays: 1000 / playbackFrameRate ms each, the
 * last one lastFrameDelay ms.
 */
public class PreviewData {
    private final List<PreviewFrame> frames = new ArrayList<>();
    private int current = -1;
    private boolean repeat;

    PreviewData(final RecordingResult recording) {
        final ImmutableRecordingConfig config = recording.getConfig();
        final List<File> files = recording.getFrames();
        for (int i = 0; i < files.size(); i++) {
            final int delayMs = i == files.size() - 1
                    ? config.getLastFrameDelay() : 1000 / config.getPlaybackFrameRate();
            frames.add(new PreviewFrame(files.get(i).getPath(), delayMs));
        }
    }

    int getNumberOfFrames() {
        return frames.size();
    }

    /**
     * The first call gives frame 0. Past the last frame: frame 0 again when repeating, else null.
     */
    synchronized PreviewFrame getNextFrame() {
        if (current + 1 >= frames.size()) {
            if (!repeat || frames.isEmpty()) {
                return null;
            }
            current = -1;
        }
        return frames.get(++current);
    }

    /**
     * The frame last given by getNextFrame, frame 0 before any.
     */
    synchronized PreviewFrame getCurrentFrame() {
        return frames.get(Math.max(current, 0));
    }

    synchronized void setRepeat(final boolean repeat) {
        this.repeat = repeat;
    }
}
