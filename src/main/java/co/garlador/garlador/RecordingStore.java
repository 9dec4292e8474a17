package co.garlador.garlador;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * The recordings of this process by id, each made once from the first config given for its id.
 */
class RecordingStore {
    private final Context context;
    private final Map<String, RecordingResult> recordings = new HashMap<>();

    RecordingStore(final Context context) {
        this.context = context;
    }

    synchronized RecordingResult getRecording(final RecordingConfig config) {
        RecordingResult recording = recordings.get(config.getRecordingId());
        if (recording == null) {
            recording = config.createSession(context);
            recordings.put(config.getRecordingId(), recording);
        }
        return recording;
    }
}
