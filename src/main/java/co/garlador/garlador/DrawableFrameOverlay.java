/*
 * A frame overlay whose image is a raw resource opened by its id; the description names the id for
 * logs.
 */
package co.garlador.garlador;

import android.content.Context;

import java.io.InputStream;

class DrawableFrameOverlay extends FrameOverlay {
    final int drawableId;

    DrawableFrameOverlay(final int drawableId) {
        this.drawableId = drawableId;
    }

    /**
     * An unknown id throws Resources.NotFoundException, which applyOverlay catches.
     */
    @Override
    InputStream openStream(final Context context) {
        return context.getResources().openRawResource(drawableId);
    }

    @Override
    String getDescription() {
        return "drawable " + drawableId;
    }
}
