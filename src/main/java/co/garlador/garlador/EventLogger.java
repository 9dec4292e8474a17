package co.garlador.garlador;

/**
 * Sends events to the API, off the caller's thread.
 */
class EventLogger {
    private final ShareQueue shareQueue;

    EventLogger(ShareQueue shareQueue) {
        this.shareQueue = shareQueue;
    }

    void log(ShareEvent event) {
        shareQueue.send("POST", "/events", event);
    }
}
