/*
 * A Runnable that passes a fixed list of shares to the callback, on whichever thread runs it.
 */
package co.garlador.garlador;

import java.util.List;

class ShareNotifyTask implements Runnable {
    private final Garlador.ShareCallback callback;
    private final List<Share> shares;

    ShareNotifyTask(SharingManager sharingManager, Garlador.ShareCallback callback, List<Share> shares) {
        this.callback = callback;
        this.shares = shares;
    }

    @Override
    public void run() {
        callback.onShares(shares);
    }
}
