/*
 * Draws an overlay image onto the last frame of a recording. fromAsset and fromDrawable choose
 * where the image comes from, and subclasses supply openStream and getDescription.
 * applyLastFrameOverlay decodes the last frame file with the registered codec and passes the
 * bitmap to applyOverlay. applyOverlay copies the bitmap, scales the decoded overlay to the
 * frame's size and draws it on top. The result is then encoded to a file next to the frame. For
 * each failure handled here, the original bitmap or file is returned instead.
 */
package co.garlador.garlador;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.support.annotation.NonNull;

import com.safedk.android.analytics.StartTimeStats;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

abstract class FrameOverlay {
    /**
     * Matrix used to draw the scaled overlay at the canvas origin without moving, rotating or
     * resizing it.
     */
    private static transient Matrix identity;

    // Instrumented static initialization: the matrix is only created when the SDK is enabled.
    static {
        Logger.d("Garlador|SafeDK: Execution> Lco/garlador/garlador/FrameOverlay;-><clinit>()V");
        if (DexBridge.isSDKEnabled("co.garlador")) {
            StartTimeStats instance = StartTimeStats.getInstance();
            instance.startMeasure("co.garlador", "Lco/garlador/garlador/FrameOverlay;-><clinit>()V");
            initStaticFields();
            instance.stopMeasure("Lco/garlador/garlador/FrameOverlay;-><clinit>()V");
        }
    }

    static void initStaticFields() {
        identity = new Matrix();
    }

    static FrameOverlay fromAsset(final String assetName) {
        return new AssetFrameOverlay(assetName);
    }

    static FrameOverlay fromDrawable(final int drawable) {
        return new DrawableFrameOverlay(drawable);
    }

    @NonNull
    File applyLastFrameOverlay(final Context context, final File lastFrame) {
        // The output always uses this fixed name in the frame's own directory, so repeated calls
        // for frames in one directory target the same file.
        File lastFrameOverlay = new File(lastFrame.getParentFile(), "-1");
        final ImageCodec codec = CodecRegistry.getInstance().getCodec();
        Bitmap frame = codec.decode(lastFrame.getAbsolutePath());

        // A null decode means the last frame could not be read, so the frame file is returned
        // without an overlay.
        if (frame == null) {
            Log.warn("Failed to read last frame, unable to apply last frame overlay.");
            return lastFrame;
        }

        final Bitmap lastFrameBitmap = applyOverlay(context, frame);
        boolean wrote = codec.encode(lastFrameBitmap, lastFrameOverlay);
        // The bitmap is recycled after encoding whether or not the write succeeded.
        lastFrameBitmap.recycle();
        // Falls back to the frame without an overlay when encoding fails.
        return wrote ? lastFrameOverlay : lastFrame;
    }

    @NonNull
    Bitmap applyOverlay(@NonNull final Context context, @NonNull final Bitmap lastFrame) {
        final long startTime = System.nanoTime();
        // Drawing happens on a mutable ARGB_8888 copy, so the caller's bitmap is left unchanged
        // and the Canvas can draw into the copy.
        final Bitmap result = lastFrame.copy(Bitmap.Config.ARGB_8888, true);
        // try-with-resources closes the overlay stream on each path out of this block, including
        // the catch paths.
        try (InputStream overlayStream = openStream(context)) {
            drawOverlay(result, overlayStream);
            Log.log("lastFrameOverlay", getDescription());
        } catch (IOException exception) {
            Log.log("Failed to add the last frame overlay image, got %s " +
                    "(traceback: %s)", exception.getMessage(), Log.stackTraceOf(exception));
            Log.log("lastFrameOverlay", "error");
            Log.log("lastFrameOverlayError", exception.getMessage());

            // On an error the unmodified input is returned, not the copy that may be partly drawn.
            return lastFrame;
        } catch (RuntimeException exception) {
            Log.log("lastFrameOverlay", "error");
            Log.log("lastFrameOverlayError", exception.getMessage());
            Log.warn(exception);
            return lastFrame;
        }
        Log.logTiming("getLastFrameWithOverlay", startTime);

        return result;
    }

    abstract InputStream openStream(Context context) throws IOException;

    abstract String getDescription();

    private void drawOverlay(final Bitmap lastFrame, final InputStream inputStream) {
        final long startTime = System.nanoTime();

        // If decoding fails, this method returns early and applyOverlay still returns the copy,
        // which is identical to the frame.
        final Bitmap overlay = BitmapFactory.decodeStream(inputStream, null, null);
        if (overlay == null) {
            Log.warn("Last frame overlay could not be decoded, skipping");
            Log.log("lastFrameOverlay", "error");
            Log.log("lastFrameOverlayError", "Last frame overlay could not be decoded, skipping");
            return;
        }

        Log.logValue("lastFrameOverlayHeight", overlay.getHeight());
        Log.logValue("lastFrameOverlayWidth", overlay.getWidth());

        // Stretched to the frame's exact width and height, even if the aspect ratios differ; for
        // example, a 100x50 overlay on a 400x400 frame becomes 400x400. false turns off bilinear
        // filtering.
        final Bitmap scaledOverlay = Bitmap.createScaledBitmap(
            overlay,
            lastFrame.getWidth(),
            lastFrame.getHeight(),
            false);
        final Canvas canvas = new Canvas(lastFrame);
        // Drawn at the origin with no Paint, so the overlay's transparent areas leave the frame
        // visible.
        canvas.drawBitmap(scaledOverlay, identity, null);

        Log.logTiming("addLastFrameOverlay", startTime);
    }

    @Override
    public String toString() {
        // Checks the two known subclasses to print their source; any other subclass prints
        // "unknown".
        if (this instanceof AssetFrameOverlay) {
            return "lastFrameOverlayAsset=" + ((AssetFrameOverlay) this).assetName;
        }
        if (this instanceof DrawableFrameOverlay) {
            return "lastFrameOverlayDrawable=" + ((DrawableFrameOverlay) this).drawableId;
        }
        return "lastFrameOverlay=unknown";
    }
}
