/*
 * A ShareFilter built around a SharingManager; its accept answers true whatever share it is given.
 */
package co.garlador.garlador;

/**
 * Accepts every share.
 */
class DefaultShareFilter implements Garlador.ShareFilter {
    private final SharingManager sharingManager;

    DefaultShareFilter(SharingManager sharingManager) {
        this.sharingManager = sharingManager;
    }

    @Override
    public boolean accept(Share share) {
        return true;
    }
}
