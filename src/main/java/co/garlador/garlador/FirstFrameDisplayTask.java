package co.garlador.garlador;

import java.util.concurrent.CountDownLatch;

/**
 * Runs on the main thread: shows the decoded first frame, then releases the frame thread.
 */
class FirstFrameDisplayTask implements Runnable {
    private final GifImageView view;
    private final CountDownLatch latch;

    FirstFrameDisplayTask(final GifImageView view, final CountDownLatch latch) {
        this.view = view;
        this.latch = latch;
    }

    @Override
    public void run() {
        synchronized (GifImageView.accessFrameLock(view)) {
            view.setImageDrawable(GifImageView.accessFrameDrawable(view));
        }
        latch.countDown();
    }
}
