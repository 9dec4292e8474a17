package co.garlador.garlador;

import java.util.UUID;

/**
 * One random session id per process.
 */
class SessionInfo {
    private final String sessionId = UUID.randomUUID().toString();

    String getSessionId() {
        return sessionId;
    }
}
