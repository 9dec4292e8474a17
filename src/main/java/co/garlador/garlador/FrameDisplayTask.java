package co.garlador.garlador;

/**
 * Runs on the main thread: shows the frame decoded last and schedules the next tick.
 */
class FrameDisplayTask implements Runnable {
    private final GifImageView view;

    FrameDisplayTask(final GifImageView view) {
        this.view = view;
    }

    @Override
    public void run() {
        synchronized (GifImageView.accessFrameLock(view)) {
            GifImageView.accessSetDisplayedDrawable(view, GifImageView.accessFrameDrawable(view));
        }
        GifImageView.accessShowFrame(view);
    }
}
