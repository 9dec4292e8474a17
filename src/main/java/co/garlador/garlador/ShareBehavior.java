package co.garlador.garlador;

import java.util.Map;

/**
 * Flags per package for one kind of share, as the API sends them. An unknown type reads as null.
 */
class ShareBehavior {
    enum Type {
        LINK_GIF, LINK_IMAGE, MEDIA_GIF, MEDIA_IMAGE
    }

    Type type;
    Map<String, Integer> behaviors;
}
