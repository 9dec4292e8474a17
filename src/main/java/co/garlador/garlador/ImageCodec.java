/*
 * Reads image files into bitmaps and writes bitmaps out as PNG files. A null bitmap or a false
 * result stands for failure.
 */
package co.garlador.garlador;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.Nullable;

import com.safedk.android.internal.partials.GarladorFilesBridge;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

class ImageCodec {
    @Nullable
    Bitmap decode(final String path) {
        return BitmapFactory.decodeFile(path);
    }

    @Nullable
    Bitmap decode(final String path, final BitmapFactory.Options options) {
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Writes the bitmap as a PNG; false on failure.
     */
    boolean encode(final Bitmap bitmap, final File file) {
        // Try-with-resources closes the stream even when compress fails or throws.
        try (FileOutputStream out = GarladorFilesBridge.fileOutputStreamCtor(file)) {
            // PNG is lossless, so the quality of 100 has no effect on the output.
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.warn(e);
            return false;
        }
    }
}
