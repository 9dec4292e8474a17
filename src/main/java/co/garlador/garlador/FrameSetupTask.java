package co.garlador.garlador;

import android.graphics.BitmapFactory;

/**
 * Runs on the frame thread: sizes the decode buffers from the current frame, then decodes and
 * shows the first frame.
 */
class FrameSetupTask implements Runnable {
    private final GifImageView view;

    FrameSetupTask(final GifImageView view) {
        this.view = view;
    }

    @Override
    public void run() {
        final PreviewData previewData = GifImageView.accessPreviewData(view);
        if (previewData == null || previewData.getNumberOfFrames() == 0) {
            return;
        }
        final BitmapFactory.Options size = GifImageView.accessFrameDimensions(previewData.getCurrentFrame());
        // A frame whose size can't be read is decoded without the buffers.
        if (size.outWidth > 0 && size.outHeight > 0) {
            GifImageView.accessConfigureDecodeBuffers(view, size);
        }
        GifImageView.accessWaitForFirstFrame(view);
    }
}
