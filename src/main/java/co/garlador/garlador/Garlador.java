/*
 * Holds the public callback and filter interfaces. handleDeepLink turns a link into a "deep-link"
 * event for the current session and sends it through the registry's event logger.
 */
package co.garlador.garlador;

import android.net.Uri;

import java.util.List;

public final class Garlador {
    private Garlador() {
    }

    public interface ShareCallback {
        void onShares(List<Share> shares);
    }

    public interface ShareFilter {
        boolean accept(Share share);
    }

    /**
     * Logs a deep-link event for the share that the link names.
     */
    static void handleDeepLink(Uri link) {
        // The registry must already exist, or this throws IllegalStateException.
        CodecRegistry registry = CodecRegistry.getInstance();
        ShareEvent event = new ShareEvent("deep-link", registry.getSessionInfo().getSessionId());
        // A link without the share parameter leaves shareId null.
        event.properties.shareId = link.getQueryParameter(Share.SHARE_ID_PARAMETER);
        registry.getEventLogger().log(event);
    }
}
