/*
 * Sends both the first share list and later updates from the queue into the sharing manager. The
 * manager stores them and passes them on to the caller's callback, and the two events take the
 * same path.
 */
package co.garlador.garlador;

import java.util.List;

/**
 * Stores the shares the API gave back and hands them to the callback.
 */
class ShareCallbackTask implements SharesListener {
    private final SharingManager sharingManager;
    private final Garlador.ShareCallback callback;

    ShareCallbackTask(SharingManager sharingManager, Garlador.ShareCallback callback) {
        this.sharingManager = sharingManager;
        this.callback = callback;
    }

    @Override
    public void onShareListReady(List<Share> shares) {
        sharingManager.saveSharesAndNotify(shares, callback);
    }

    @Override
    public void onSharesUpdated(List<Share> shares) {
        sharingManager.saveSharesAndNotify(shares, callback);
    }
}
