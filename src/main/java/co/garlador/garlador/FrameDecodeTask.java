package co.garlador.garlador;

/**
 * Runs on the frame thread: decodes the next frame.
 */
class FrameDecodeTask implements Runnable {
    private final GifImageView view;

    FrameDecodeTask(final GifImageView view) {
        this.view = view;
    }

    @Override
    public void run() {
        GifImageView.accessLoadNextFrame(view);
    }
}
