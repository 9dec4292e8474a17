package co.garlador.garlador;

enum RecordingEvent {
    /**
     * A new session of the recording: its earlier frames are dropped.
     */
    STARTED
}
