/*
 * Runs SharingManager's start-up work in a fixed order: unfinished shares, then pending media,
 * then the refresh when stale.
 */
package co.garlador.garlador;

/**
 * SharingManager's start-up work.
 */
class ConstructorTask implements Runnable {
    private final SharingManager sharingManager;

    ConstructorTask(SharingManager sharingManager) {
        this.sharingManager = sharingManager;
    }

    @Override
    public void run() {
        sharingManager.retryUnfinishedShares();
        sharingManager.retryPendingMedia();
        sharingManager.refreshIfStale();
    }
}
