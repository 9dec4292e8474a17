package co.garlador.garlador;

import android.graphics.Bitmap;

/**
 * A captured image asking to become the recording's next frame.
 */
class FrameRequest {
    final Bitmap bitmap;

    FrameRequest(final Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
