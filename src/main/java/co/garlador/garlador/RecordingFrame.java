package co.garlador.garlador;

import java.io.File;

/**
 * One captured frame, written to its numbered file in the recording's FrameStore.
 */
class RecordingFrame {
    final File file;

    RecordingFrame(final File file) {
        this.file = file;
    }
}
