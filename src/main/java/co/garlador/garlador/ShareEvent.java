/*
 * A named event tagged with the session id, carrying channel, app version, share id and a nullable
 * success flag.
 */
package co.garlador.garlador;

class ShareEvent {
    static class Properties {
        String channel;
        String appVersion;
        String shareId;
        Boolean success;
    }

    final String name;
    final String sessionId;
    final Properties properties = new Properties();

    ShareEvent(String name, String sessionId) {
        this.name = name;
        this.sessionId = sessionId;
    }
}
