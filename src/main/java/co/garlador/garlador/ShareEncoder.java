/*
 * Turns a finished recording into one media file per type and queues that file for upload.
 * getEncoders gives an image encoder, plus a GIF encoder when the device supports GIFs, and
 * getSingleEncoder gives a video encoder. Each encode call writes its file on the caller's thread,
 * then starts a thread that waits at the shared barrier, so uploads begin only after all writers
 * sharing it have finished. Images are a byte copy of the last frame after any overlay is applied,
 * GIFs re-encode every frame at its preview delay, and video only checks that its file already
 * exists.
 */
package co.garlador.garlador;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.Nullable;

import com.safedk.android.internal.partials.GarladorFilesBridge;
import com.safedk.android.internal.partials.GarladorThreadBridge;
import com.squareup.gifencoder.GifEncoder;
import com.squareup.gifencoder.ImageOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;

/**
 * Writes a recording's media of one type and hands it to the ShareQueue.
 */
class ShareEncoder {
    private final MediaType type;

    private ShareEncoder(final MediaType type) {
        this.type = type;
    }

    static List<ShareEncoder> getEncoders(final Context context) {
        final List<ShareEncoder> encoders = new ArrayList<>();
        encoders.add(new ShareEncoder(MediaType.IMAGE));
        if (MediaType.GIF.isSupported(context)) {
            encoders.add(new ShareEncoder(MediaType.GIF));
        }
        return encoders;
    }

    static ShareEncoder getSingleEncoder() {
        return new ShareEncoder(MediaType.VIDEO);
    }

    /**
     * Writes the media on the calling thread. The upload starts on a thread of its own, after
     * every encoder sharing the barrier has written its media; a file that could not be written
     * is not uploaded.
     */
    void encode(final Context context, final RecordingResult recording, final ImmutableShareConfig config,
                final Share share, final ShareQueue queue, @Nullable final CyclicBarrier barrier) {
        // The location comes from the media type; write below either fills this file or, for
        // video, only checks that it exists.
        final File file = type.getFile(context, recording.getRecordingId(), recording.getMediaPath());
        boolean written;
        try {
            written = write(context, recording, file);
        } catch (IOException | RuntimeException e) {
            Log.warn(e);
            written = false;
        }
        // Copied into a final local because the lambda cannot capture written, which is
        // reassigned.
        final boolean upload = written;
        GarladorThreadBridge.threadStart(new Thread(() -> {
            // Every encoder waits at the barrier even when its write failed, so the other parties
            // are not left waiting for it.
            if (barrier != null) {
                try {
                    barrier.await();
                } catch (InterruptedException | BrokenBarrierException e) {
                    // A broken or interrupted barrier is only logged, and the upload still goes
                    // ahead.
                    Log.warn(e);
                }
            }
            if (upload) {
                queue.enqueueMedia(context, type, file, share);
            }
        }, "GarladorShareEncoder"));
    }

    private boolean write(final Context context, final RecordingResult recording, final File file)
            throws IOException {
        final List<File> frames = recording.getFrames();
        // Video media is never written here, and with no frames there is nothing to encode; in
        // both cases success means the file is already there.
        if (type == MediaType.VIDEO || frames.isEmpty()) {
            return GarladorFilesBridge.fileExists(file);
        }
        File last = frames.get(frames.size() - 1);
        final FrameOverlay overlay = recording.getConfig().getFrameOverlay();
        if (overlay != null) {
            // From here on, last is the overlaid file whenever the config has an overlay.
            last = overlay.applyLastFrameOverlay(context, last);
        }
        if (type == MediaType.IMAGE) {
            try (FileInputStream in = GarladorFilesBridge.fileInputStreamCtor(last);
                 FileOutputStream out = GarladorFilesBridge.fileOutputStreamCtor(file)) {
                // The still image is a byte copy of the last frame file, so it keeps that file's
                // format.
                DeepLinkValidator.copy(in, out);
            }
        } else {
            // A new PreviewData starts before frame 0 with repeat off, so writeGif walks the
            // frames in order exactly once.
            writeGif(new PreviewData(recording), last, file);
        }
        return true;
    }

    /**
     * Every frame at its preview delay, the last one replaced by the overlaid last frame.
     */
    private static void writeGif(final PreviewData preview, final File last, final File file)
            throws IOException {
        final ImageCodec codec = CodecRegistry.getInstance().getCodec();
        final int count = preview.getNumberOfFrames();
        try (FileOutputStream out = GarladorFilesBridge.fileOutputStreamCtor(file)) {
            // Created from the first decoded frame, so the GIF takes that frame's size.
            GifEncoder encoder = null;
            for (int i = 0; i < count; i++) {
                final PreviewFrame frame = preview.getNextFrame();
                // At the last index the overlaid file is decoded instead of the stored frame, e.g.
                // with 3 frames i = 2 reads last, while the delay still comes from frame 2, which
                // is the last-frame delay.
                final Bitmap bitmap = codec.decode(i == count - 1 ? last.getPath() : frame.path);
                if (bitmap == null) {
                    throw new IOException("Unable to decode frame " + frame.path);
                }
                final int width = bitmap.getWidth(), height = bitmap.getHeight();
                if (encoder == null) {
                    encoder = new GifEncoder(out, width, height, 0);
                }
                // One ARGB int per pixel, e.g. 320 x 240 gives 76,800 ints per frame.
                final int[] argb = new int[width * height];
                bitmap.getPixels(argb, 0, width, 0, 0, width, height);
                // Recycled as soon as its pixels are copied out, so only one decoded bitmap is
                // held in each pass of the loop.
                bitmap.recycle();
                encoder.addImage(argb, width, new ImageOptions().setDelay(frame.delayMs, TimeUnit.MILLISECONDS));
            }
            encoder.finishEncoding();
        }
    }
}
