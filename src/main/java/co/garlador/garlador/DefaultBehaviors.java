package co.garlador.garlador;

import java.util.HashMap;
import java.util.Map;

/**
 * Flags for a few well-known packages until the API sends its own: 1 new task, 2 no media,
 * 4 image, video or fallback, 8 GIF.
 */
final class DefaultBehaviors {
    static final Map<String, Integer> LINK_GIF = new HashMap<>();
    static final Map<String, Integer> LINK_IMAGE = new HashMap<>();
    static final Map<String, Integer> MEDIA_GIF = new HashMap<>();
    static final Map<String, Integer> MEDIA_IMAGE = new HashMap<>();

    static {
        LINK_GIF.put("com.facebook.katana", 2);
        LINK_IMAGE.put("com.facebook.katana", 2);
        MEDIA_GIF.put("com.twitter.android", 8);
        MEDIA_GIF.put("com.facebook.orca", 8);
        MEDIA_GIF.put("com.whatsapp", 4);
        MEDIA_IMAGE.put("com.facebook.katana", 4);
        MEDIA_IMAGE.put("com.instagram.android", 5);
    }

    private DefaultBehaviors() {
    }
}
