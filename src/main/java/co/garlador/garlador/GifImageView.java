/*
 * Plays a sequence of image frames from a PreviewData inside an ImageView, and splits the work
 * between two handlers. startInternal posts frameDisplayTask to the main thread. Each tick in
 * showFrameInternal shows displayedDrawable, reposts itself after the current frame's delayMs and
 * posts frameDecodeTask to the frame handler. loadNextFrameInternal decodes a frame file into one
 * of two reused RGB_565 buffers and publishes it as frameDrawable under frameLock. Both threads
 * read the atomic running flag, and stop, focus loss and running out of frames all clear it. Most
 * methods come in pairs: a wrapper that logs, checks DexBridge.isSDKEnabled and times the call
 * with StartTimeStats, then an Internal method that does the work, while the static access methods
 * expose private state to other classes of the package the same way.
 */
package co.garlador.garlador;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.widget.ImageView;

import com.safedk.android.analytics.StartTimeStats;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * View extension used to efficiently draw sequences of frames (gifs).
 */
@RequiresApi(18)
@SuppressLint("AppCompatCustomView")
public class GifImageView extends ImageView implements Animatable {
    /**
     * Source of the frame count, the repeat flag, the next frame to decode and the current frame's
     * delay; this view keeps none of these itself.
     */
    private PreviewData previewData;
    /**
     * Two reusable decode targets, created by configureDecodeBuffersInternal.
     * loadNextFrameInternal alternates between them through decodeOptions.inBitmap, so a new
     * decode writes into the buffer other than the one holding the last decoded frame.
     */
    private Bitmap primaryBitmap, secondaryBitmap;
    /**
     * frameDrawable is the latest decoded frame and is written on the decode side under frameLock.
     * displayedDrawable is what each tick hands to setImageDrawable, and it changes only through
     * accessSetDisplayedDrawable.
     */
    private Drawable displayedDrawable, frameDrawable;
    /**
     * frameDecodeTask goes to the frame thread and frameDisplayTask goes to the main thread.
     * showFrameInternal reposts both on every tick.
     */
    private Runnable frameDecodeTask = new FrameDecodeTask(this),
                     frameDisplayTask = new FrameDisplayTask(this);
    /**
     * Single switch for the animation loop. stop() only clears it; a tick already posted sees it
     * false and returns without rescheduling, unless startInternal has removed that tick first.
     */
    private AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Holds the System.nanoTime of the last start that found frames. Nothing in this class reads
     * it; other classes get it through accessStartNanos.
     */
    private AtomicLong startNanos = new AtomicLong();

    /**
     * Display ticks and the first-frame task run on this handler, where view calls such as
     * setImageDrawable are allowed.
     */
    private Handler mainHandler;
    /**
     * Receives setup and decode tasks, which keeps file decoding out of mainHandler's queue;
     * destroyInternal clears it and quits its looper.
     */
    private Handler frameHandler = DeepLinkValidator.createHandler("GifImageViewFrameLoader");

    /**
     * One options object serves every decode, so the inSampleSize and inPreferredConfig set in
     * configureDecodeBuffersInternal stay in force, and only inBitmap changes from one decode to
     * the next.
     */
    private BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

    /**
     * Flips after each frame that decodes, so a call that finds no frame or fails to decode leaves
     * the buffer on screen alone.
     */
    private boolean usePrimary = true;

    /**
     * Guards frameDrawable between the decoding side and its readers; accessFrameLock hands out
     * this same object so code outside this class can lock on it too.
     */
    private Object frameLock = new Object();

    /**
     * Set on focus loss to whether the animation was running, so a later focus gain restarts only
     * an animation that the focus loss stopped.
     */
    private boolean resumeOnFocus = false;

    public GifImageView(Context context, PreviewData previewData) {
        // beginConstruction runs as an argument, so its log line is written before the chained
        // constructor and super(context) run, which no statement placed before this(...) could do.
        this(context, previewData, beginConstruction());
        // Ends the timing once the private constructor returns, whether it finished setup or left
        // early.
        StartTimeStats.getInstance().stopMeasure("Lco/garlador/garlador/GifImageView;-><init>(Landroid/content/Context;Lco/garlador/garlador/PreviewData;)V");
    }

    // Logs the constructor call before delegating to the measured constructor
    private static StartTimeStats beginConstruction() {
        Logger.d("Garlador|SafeDK: Execution> Lco/garlador/garlador/GifImageView;-><init>(Landroid/content/Context;Lco/garlador/garlador/PreviewData;)V");
        // The returned instance only fills the extra parameter that gives the private constructor
        // its distinct signature; that constructor does not use it.
        return StartTimeStats.getInstance();
    }

    private GifImageView(Context context, PreviewData previewData, StartTimeStats startTimeStats) {
        super(context);
        Logger.d("Garlador|SafeDK: Execution> Lco/garlador/garlador/GifImageView;-><init>(Landroid/content/Context;Lco/garlador/garlador/PreviewData;)V");
        // When this check fails, setup is skipped: previewData and mainHandler stay null and no
        // frames are prepared.
        if (!DexBridge.startMeasureIfSDKEnabled("co.garlador|Lco/garlador/garlador/GifImageView;-><init>(Landroid/content/Context;Lco/garlador/garlador/PreviewData;)V")) {
            return;
        }
        this.previewData = previewData;

        // Uses the context's main looper rather than the current thread's, so ticks land on the
        // main thread whichever thread builds the view.
        mainHandler = new Handler(context.getMainLooper());
        // Only posts a FrameSetupTask to frameHandler, so the constructor returns without waiting
        // for any frame to load.
        prepareFrames();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // When disabled, the view measures as 0 by 0 and takes no layout space; otherwise
        // ImageView measures it as usual.
        if (!DexBridge.isSDKEnabled("co.garlador")) {
            setMeasuredDimension(0, 0);
            return;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Logger.d("Garlador|SafeDK: Execution> Lco/garlador/garlador/GifImageView;->onWindowFocusChanged(Z)V");
        // When disabled, ImageView still receives the focus change, but playback is neither paused
        // nor resumed.
        if (!DexBridge.isSDKEnabled("co.garlador")) {
            super.onWindowFocusChanged(hasFocus);
            return;
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("co.garlador", "Lco/garlador/garlador/GifImageView;->onWindowFocusChanged(Z)V");
        onWindowFocusChangedInternal(hasFocus);
        instance.stopMeasure("Lco/garlador/garlador/GifImageView;->onWindowFocusChanged(Z)V");
    }

    public void onWindowFocusChangedInternal(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Example: while running, focus is lost, so resumeOnFocus becomes true and stop runs; when
        // focus comes back, start runs. If the view was already stopped, resumeOnFocus becomes
        // false and regaining focus leaves it stopped.
        if (hasFocus) {
            if (resumeOnFocus) start();
        } else {
            // Read before stop(), because stop clears running and a read afterwards would always
            // give false.
            resumeOnFocus = running.get();
            stop();
        }
    }

    @Keep
    public void setRepeat(boolean shouldRepeat) {
        Logger.d("Garlador|SafeDK: Execution> Lco/garlador/garlador/GifImageView;->setRepeat(Z)V");
        // When disabled, the repeat setting is not passed on to previewData.
        if (!DexBridge.isSDKEnabled("co.garlador")) {
            return;
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("co.garlador", "Lco/garlador/garlador/GifImageView;->setRepeat(Z)V");
        setRepeatInternal(shouldRepeat);
        instance.stopMeasure("Lco/garlador/garlador/GifImageView;->setRepeat(Z)V");
    }

    @Keep
    public void setRepeatInternal(boolean shouldRepeat) {
        // The flag lives only in previewData; this class keeps no copy of it.
        previewData.setRepeat(shouldRepeat);
    }


    @Override
    @Keep
    public void start() {
        Logger.d("Garlador|SafeDK: Execution> Lco/garlador/garlador/GifImageView;->start()V");
        // When disabled, nothing is posted and running stays as it was.
        if (!DexBridge.isSDKEnabled("co.garlador")) {
            return;
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("co.garlador", "Lco/garlador/garlador/GifImageView;->start()V");
        startInternal();
        instance.stopMeasure("Lco/garlador/garlador/GifImageView;->start()V");
    }

    @Keep
    public void startInternal() {
        // Taken before the frame check, so the timing log covers the whole call and startNanos
        // records when the start was requested.
        long time = System.nanoTime();
        try {
            // This goes through the wrapper, so a disabled switch also yields 0 and ends here.
            // With no frames, running is left unchanged and nothing is posted.
            if (getNumberOfFrames() == 0) {
                Log.warn("No frames to show");
                return;
            }
            startNanos.set(time);
            running.set(true);
            // Kicks off the loop on the main thread. A tick or decode still posted from before is
            // removed first, so only one loop runs. From here showFrameInternal keeps
            // rescheduling itself until running is false.
            mainHandler.removeCallbacks(frameDisplayTask);
            frameHandler.removeCallbacks(frameDecodeTask);
            mainHandler.post(frameDisplayTask);
            Log.timing("GifImageView.start", time);
        } catch (RuntimeException e) {
            // Any RuntimeException is logged and not rethrown, so callers of start never see one;
            // by that point running may already be true.
            Log.error(e);
        }
    }

    private void loadNextFrame() {
        Logger.d("Garlador|SafeDK: Execution> Lco/garlador/garlador/GifImageView;->loadNextFrame()V");
        // When disabled, no decode happens and frameDrawable keeps its last value.
        if (!DexBridge.isSDKEnabled("co.garlador")) {
            return;
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("co.garlador", "Lco/garlador/garlador/GifImageView;->loadNextFrame()V");
        loadNextFrameInternal();
        instance.stopMeasure("Lco/garlador/garlador/GifImageView;->loadNextFrame()V");
    }

    private void loadNextFrameInternal() {
        // Timed from the top, and a failed decode is logged under a different timing name from a
        // successful one.
        long startTime = System.nanoTime();
        try {
            // Picks the buffer not holding the last decoded frame. Example: decode 1 writes into
            // primary, decode 2 into secondary, decode 3 into primary again.
            decodeOptions.inBitmap = usePrimary ? primaryBitmap : secondaryBitmap;
            PreviewFrame frame = previewData.getNextFrame();

            // Running out of frames ends playback here: running is cleared, so the next tick
            // returns without rescheduling, and frameDrawable keeps the last decoded frame.
            if (frame == null) {
                running.set(false);
                return;
            }

            Bitmap bitmap = CodecRegistry.getInstance().getFrameDecoder().decode(frame.path, decodeOptions);
            // A failed decode leaves usePrimary and frameDrawable as they were, so the next
            // attempt reuses the same buffer and the previous frame stays published; running stays
            // true.
            if (bitmap == null) {
                Log.debug("Unable to decode frame, skipping");
                Log.timing("GifImageView.loadFileBytesUnsuccessful", startTime);
                return;
            }
            // Example: usePrimary is true and the decode into primary succeeds, so it becomes
            // false. If the next decode then fails it stays false, and the retry still targets
            // secondary.
            usePrimary = !usePrimary;

            // Built with the context's resources, so the drawable takes on the display density.
            Drawable decodedDrawable = new BitmapDrawable(getContext().getResources(), bitmap);
            // Only the reference swap is locked. Decoding and wrapping happen outside the lock, so
            // readers holding frameLock wait only for this assignment.
            synchronized (frameLock) {
                frameDrawable = decodedDrawable;
            }

            Log.timing("GifImageView.loadFileBytes", startTime);
        } catch (RuntimeException e) {
            // Exceptions are logged rather than thrown, so one bad frame does not propagate out of
            // the task running on the frame handler.
            Log.error(e);
        }
    }

    @Override
    @Keep
    public void stop() {
        Logger.d("Garlador|SafeDK: Execution> Lco/garlador/garlador/GifImageView;->stop()V");
        // When disabled, running is not cleared.
        if (!DexBridge.isSDKEnabled("co.garlador")) {
            return;
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("co.garlador", "Lco/garlador/garlador/GifImageView;->stop()V");
        stopInternal();
        instance.stopMeasure("Lco/garlador/garlador/GifImageView;->stop()V");
    }

    @Keep
    public void stopInternal() {
        long time = System.nanoTime();
        try {
            // Stopping twice is harmless. A posted tick is not removed here; it ends because
            // running is now false, or startInternal removes it.
            if (running.get() == false) {
                return;
            }
            // Only the flag changes. The drawable on screen and both buffers stay as they are, and
            // startInternal does not reset previewData.
            running.set(false);
            Log.timing("GifImageView.stop", time);
        } catch (RuntimeException e) {
            Log.error(e);
        }
    }

    @Override
    @Keep
    /**
     * Returns true if the animation is running
     */
    public boolean isRunning() {
        Logger.d("Garlador|SafeDK: Execution> Lco/garlador/garlador/GifImageView;->isRunning()Z");
        // Reports false when disabled, even if running was set earlier.
        if (!DexBridge.isSDKEnabled("co.garlador")) {
            return false;
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("co.garlador", "Lco/garlador/garlador/GifImageView;->isRunning()Z");
        boolean result = isRunningInternal();
        instance.stopMeasure("Lco/garlador/garlador/GifImageView;->isRunning()Z");
        return result;
    }

    @Keep
    public boolean isRunningInternal() {
        // Reads the same flag that the tick and decode paths check, so it turns false without a
        // stop call once loadNextFrameInternal finds no next frame.
        return running.get();
    }

    private void showFrame() {
        Logger.d("Garlador|SafeDK: Execution> Lco/garlador/garlador/GifImageView;->showFrame()V");
        // When disabled, the tick neither shows a frame nor reschedules, which ends the loop.
        if (!DexBridge.isSDKEnabled("co.garlador")) {
            return;
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("co.garlador", "Lco/garlador/garlador/GifImageView;->showFrame()V");
        showFrameInternal();
        instance.stopMeasure("Lco/garlador/garlador/GifImageView;->showFrame()V");
    }

    private void showFrameInternal() {
        // Checked first, so a tick that was already queued when stop ran ends here without posting
        // again; this check is what actually halts the loop.
        if (running.get() == false) {
            return;
        }
        // displayedDrawable is set from outside through accessSetDisplayedDrawable. Until then
        // this tick changes nothing on screen.
        if (displayedDrawable != null) {
            setImageDrawable(displayedDrawable);
        }
        // The next tick waits for the current frame's delay, while the next decode is queued at
        // once, so decoding happens during the wait. Example: with delayMs 100, the decode is
        // posted now and the next tick, which shows displayedDrawable, comes about 100 ms later.
        mainHandler.postDelayed(frameDisplayTask, previewData.getCurrentFrame().delayMs);
        postToFrameHandler(frameDecodeTask);
    }


    @Keep
    public int getNumberOfFrames() {
        Logger.d("Garlador|SafeDK: Execution> Lco/garlador/garlador/GifImageView;->getNumberOfFrames()I");
        // Returns 0 when disabled, which makes startInternal warn and refuse to start.
        if (!DexBridge.isSDKEnabled("co.garlador")) {
            return 0;
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("co.garlador", "Lco/garlador/garlador/GifImageView;->getNumberOfFrames()I");
        int numberOfFrames = getNumberOfFramesInternal();
        instance.stopMeasure("Lco/garlador/garlador/GifImageView;->getNumberOfFrames()I");
        return numberOfFrames;
    }

    @Keep
    public int getNumberOfFramesInternal() {
        // Delegates without caching, so each call reflects previewData's current count.
        return previewData.getNumberOfFrames();
    }

    @Keep
    public void destroy() {
        Logger.d("Garlador|SafeDK: Execution> Lco/garlador/garlador/GifImageView;->destroy()V");
        // When disabled, neither the stop nor the frame-thread shutdown happens.
        if (!DexBridge.isSDKEnabled("co.garlador")) {
            return;
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("co.garlador", "Lco/garlador/garlador/GifImageView;->destroy()V");
        destroyInternal();
        instance.stopMeasure("Lco/garlador/garlador/GifImageView;->destroy()V");
    }

    @Keep
    public void destroyInternal() {
        long startTime = System.nanoTime();
        try {
            // Goes through the stop wrapper, so running is cleared first and any tick still queued
            // on the main thread ends at its own check.
            stop();
            // A null token removes every pending callback and message, including queued decodes
            // and setup.
            frameHandler.removeCallbacksAndMessages(null);
            // quitSafely lets messages that are already due finish and then ends the loop. After
            // that, tasks posted to frameHandler do not run, so a later start would tick on the
            // main thread with no new decodes.
            frameHandler.getLooper().quitSafely();
            Log.timing("GifImageView.destroy", startTime);
        } catch (RuntimeException e) {
            Log.error(e);
        }
    }

    private void prepareFrames() {
        Logger.d("Garlador|SafeDK: Execution> Lco/garlador/garlador/GifImageView;->prepareFrames()V");
        // When disabled, no setup task is posted.
        if (!DexBridge.isSDKEnabled("co.garlador")) {
            return;
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("co.garlador", "Lco/garlador/garlador/GifImageView;->prepareFrames()V");
        prepareFramesInternal();
        instance.stopMeasure("Lco/garlador/garlador/GifImageView;->prepareFrames()V");
    }

    private void prepareFramesInternal() {
        // Runs asynchronously on frameHandler; nothing here waits for it.
        postToFrameHandler(new FrameSetupTask(this));
    }

    private void waitForFirstFrame() {
        Logger.d("Garlador|SafeDK: Execution> Lco/garlador/garlador/GifImageView;->waitForFirstFrame()V");
        if (!DexBridge.isSDKEnabled("co.garlador")) {
            return;
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("co.garlador", "Lco/garlador/garlador/GifImageView;->waitForFirstFrame()V");
        waitForFirstFrameInternal();
        instance.stopMeasure("Lco/garlador/garlador/GifImageView;->waitForFirstFrame()V");
    }

    /**
     * Decodes the first frame and posts FirstFrameDisplayTask with a latch to the main thread.
     * When there is more than one frame, it waits up to 2 seconds before decoding the second. It
     * must not run on the main looper's thread, because the posted task could not run while that
     * thread waits, and the wait would always last the full 2 seconds.
     */
    private void waitForFirstFrameInternal() {
        loadNextFrame();
        CountDownLatch displayCountdown = new CountDownLatch(1);

        mainHandler.post(new FirstFrameDisplayTask(this, displayCountdown));

        // We may not need to display another frame, if the animation has just one frame
        if (getNumberOfFrames() > 1) {
            try {
                // The await result is ignored, so after a timeout the second decode still goes
                // ahead.
                displayCountdown.await(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Log.warn("Interrupted while waiting for first frame to be displayed");
                // Restores the interrupt status, and the second frame is not decoded.
                Thread.currentThread().interrupt();
                return;
            }
            // If the first decode succeeded, usePrimary was flipped, so this decode targets the
            // other buffer and leaves the first frame's buffer untouched.
            loadNextFrame();
        }
    }

    void postToFrameHandler(Runnable task) {
        Logger.d("Garlador|SafeDK: Execution> Lco/garlador/garlador/GifImageView;->postToFrameHandler(Ljava/lang/Runnable;)V");
        // When disabled, the task is dropped without any error.
        if (!DexBridge.isSDKEnabled("co.garlador")) {
            return;
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("co.garlador", "Lco/garlador/garlador/GifImageView;->postToFrameHandler(Ljava/lang/Runnable;)V");
        postToFrameHandlerInternal(task);
        instance.stopMeasure("Lco/garlador/garlador/GifImageView;->postToFrameHandler(Ljava/lang/Runnable;)V");
    }

    void postToFrameHandlerInternal(Runnable task) {
        // Handler.post returns false once the looper has quit, and that result is ignored here.
        frameHandler.post(task);
    }

    private void configureDecodeBuffers(@NonNull BitmapFactory.Options dimensions) {
        Logger.d("Garlador|SafeDK: Execution> Lco/garlador/garlador/GifImageView;->configureDecodeBuffers(Landroid/graphics/BitmapFactory$Options;)V");
        // When disabled, no buffers are created and decodeOptions keeps its defaults.
        if (!DexBridge.isSDKEnabled("co.garlador")) {
            return;
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("co.garlador",
                "Lco/garlador/garlador/GifImageView;->configureDecodeBuffers(Landroid/graphics/BitmapFactory$Options;)V");
        configureDecodeBuffersInternal(dimensions);
        instance.stopMeasure("Lco/garlador/garlador/GifImageView;->configureDecodeBuffers(Landroid/graphics/BitmapFactory$Options;)V");
    }

    /**
     * Expects dimensions from a bounds-only read such as readFrameDimensions returns. Example: a
     * 400 by 300 frame gives two 400 by 300 RGB_565 buffers of 240,000 bytes each at 2 bytes per
     * pixel, and inSampleSize 2 asks for 200 by 150 output. A width or height of 0 or less makes
     * createBitmap throw IllegalArgumentException.
     */
    private void configureDecodeBuffersInternal(BitmapFactory.Options dimensions) {
        primaryBitmap = Bitmap.createBitmap(dimensions.outWidth, dimensions.outHeight, Bitmap.Config.RGB_565);
        secondaryBitmap = Bitmap.createBitmap(dimensions.outWidth, dimensions.outHeight, Bitmap.Config.RGB_565);

        // Starts on primary to match usePrimary's initial value of true.
        decodeOptions.inBitmap = primaryBitmap;
        decodeOptions.inSampleSize = 2;
        decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
    }

    @NonNull
    private static BitmapFactory.Options readFrameDimensions(@NonNull PreviewFrame frame) {
        Logger.d("Garlador|SafeDK: Execution> Lco/garlador/garlador/GifImageView;->readFrameDimensions(Lco/garlador/garlador/PreviewFrame;)Landroid/graphics/BitmapFactory$Options;");
        if (!DexBridge.isSDKEnabled("co.garlador")) {
            // When disabled, returns whatever DexBridge.generateEmptyObject yields for this type
            // instead of measured bounds.
            return (BitmapFactory.Options) DexBridge.generateEmptyObject("Landroid/graphics/BitmapFactory$Options;");
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("co.garlador",
                "Lco/garlador/garlador/GifImageView;->readFrameDimensions(Lco/garlador/garlador/PreviewFrame;)Landroid/graphics/BitmapFactory$Options;");
        BitmapFactory.Options options = readFrameDimensionsInternal(frame);
        instance.stopMeasure("Lco/garlador/garlador/GifImageView;->readFrameDimensions(Lco/garlador/garlador/PreviewFrame;)Landroid/graphics/BitmapFactory$Options;");
        return options;
    }

    /**
     * With inJustDecodeBounds set, decodeFile fills in only the size fields and allocates no
     * pixels. If the file cannot be decoded, outWidth is set to -1, which would then make
     * configureDecodeBuffersInternal throw.
     */
    @NonNull
    private static BitmapFactory.Options readFrameDimensionsInternal(PreviewFrame frame) {
        long startNanos = System.nanoTime();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        // The returned bitmap is null in bounds-only mode and is ignored; the result is read from
        // options.
        BitmapFactory.decodeFile(frame.path, options);
        Log.timing("GifImageView.getFrameDimensions", startNanos);
        return options;
    }

    /**
     * Goes through readFrameDimensions, so one call is checked and timed twice.
     */
    static BitmapFactory.Options accessFrameDimensions(PreviewFrame frame) {
        Logger.d("Garlador|SafeDK: Execution> Lco/garlador/garlador/GifImageView;->accessFrameDimensions(Lco/garlador/garlador/PreviewFrame;)Landroid/graphics/BitmapFactory$Options;");
        if (!DexBridge.isSDKEnabled("co.garlador")) {
            return (BitmapFactory.Options) DexBridge.generateEmptyObject("Landroid/graphics/BitmapFactory$Options;");
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("co.garlador",
                "Lco/garlador/garlador/GifImageView;->accessFrameDimensions(Lco/garlador/garlador/PreviewFrame;)Landroid/graphics/BitmapFactory$Options;");
        BitmapFactory.Options options = readFrameDimensions(frame);
        instance.stopMeasure("Lco/garlador/garlador/GifImageView;->accessFrameDimensions(Lco/garlador/garlador/PreviewFrame;)Landroid/graphics/BitmapFactory$Options;");
        return options;
    }

    /**
     * The only way displayedDrawable changes, and until it is called the ticks show nothing new.
     * It returns its argument so the call can be used as a value.
     */
    static Drawable accessSetDisplayedDrawable(GifImageView view, Drawable drawable) {
        Logger.d("Garlador|SafeDK: Execution> Lco/garlador/garlador/GifImageView;->accessSetDisplayedDrawable(Lco/garlador/garlador/GifImageView;Landroid/graphics/drawable/Drawable;)Landroid/graphics/drawable/Drawable;");
        if (!DexBridge.isSDKEnabled("co.garlador")) {
            return (Drawable) DexBridge.generateEmptyObject("Landroid/graphics/drawable/Drawable;");
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("co.garlador",
                "Lco/garlador/garlador/GifImageView;->accessSetDisplayedDrawable(Lco/garlador/garlador/GifImageView;Landroid/graphics/drawable/Drawable;)Landroid/graphics/drawable/Drawable;");
        view.displayedDrawable = drawable;
        instance.stopMeasure("Lco/garlador/garlador/GifImageView;->accessSetDisplayedDrawable(Lco/garlador/garlador/GifImageView;Landroid/graphics/drawable/Drawable;)Landroid/graphics/drawable/Drawable;");
        return drawable;
    }

    /**
     * Returns null when disabled, not an empty object, so callers must handle null.
     */
    static PreviewData accessPreviewData(GifImageView view) {
        Logger.d("Garlador|SafeDK: Execution> Lco/garlador/garlador/GifImageView;->accessPreviewData(Lco/garlador/garlador/GifImageView;)Lco/garlador/garlador/PreviewData;");
        if (!DexBridge.isSDKEnabled("co.garlador")) {
            return null;
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("co.garlador",
                "Lco/garlador/garlador/GifImageView;->accessPreviewData(Lco/garlador/garlador/GifImageView;)Lco/garlador/garlador/PreviewData;");
        PreviewData data = view.previewData;
        instance.stopMeasure("Lco/garlador/garlador/GifImageView;->accessPreviewData(Lco/garlador/garlador/GifImageView;)Lco/garlador/garlador/PreviewData;");
        return data;
    }

    static void accessConfigureDecodeBuffers(GifImageView view, BitmapFactory.Options options) {
        Logger.d("Garlador|SafeDK: Execution> Lco/garlador/garlador/GifImageView;->accessConfigureDecodeBuffers(Lco/garlador/garlador/GifImageView;Landroid/graphics/BitmapFactory$Options;)V");
        if (!DexBridge.isSDKEnabled("co.garlador")) {
            return;
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("co.garlador",
                "Lco/garlador/garlador/GifImageView;->accessConfigureDecodeBuffers(Lco/garlador/garlador/GifImageView;Landroid/graphics/BitmapFactory$Options;)V");
        view.configureDecodeBuffers(options);
        instance.stopMeasure("Lco/garlador/garlador/GifImageView;->accessConfigureDecodeBuffers(Lco/garlador/garlador/GifImageView;Landroid/graphics/BitmapFactory$Options;)V");
    }

    /**
     * Writes frameDrawable without taking frameLock; a caller that needs ordering with
     * loadNextFrameInternal must hold the object from accessFrameLock itself.
     */
    static Drawable accessSetFrameDrawable(GifImageView view, Drawable drawable) {
        Logger.d("Garlador|SafeDK: Execution> Lco/garlador/garlador/GifImageView;->accessSetFrameDrawable(Lco/garlador/garlador/GifImageView;Landroid/graphics/drawable/Drawable;)Landroid/graphics/drawable/Drawable;");
        if (!DexBridge.isSDKEnabled("co.garlador")) {
            return (Drawable) DexBridge.generateEmptyObject("Landroid/graphics/drawable/Drawable;");
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("co.garlador",
                "Lco/garlador/garlador/GifImageView;->accessSetFrameDrawable(Lco/garlador/garlador/GifImageView;Landroid/graphics/drawable/Drawable;)Landroid/graphics/drawable/Drawable;");
        view.frameDrawable = drawable;
        instance.stopMeasure("Lco/garlador/garlador/GifImageView;->accessSetFrameDrawable(Lco/garlador/garlador/GifImageView;Landroid/graphics/drawable/Drawable;)Landroid/graphics/drawable/Drawable;");
        return drawable;
    }

    /**
     * Blocks the calling thread for up to 2 seconds when there is more than one frame.
     */
    static void accessWaitForFirstFrame(GifImageView view) {
        Logger.d("Garlador|SafeDK: Execution> Lco/garlador/garlador/GifImageView;->accessWaitForFirstFrame(Lco/garlador/garlador/GifImageView;)V");
        if (!DexBridge.isSDKEnabled("co.garlador")) {
            return;
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("co.garlador",
                "Lco/garlador/garlador/GifImageView;->accessWaitForFirstFrame(Lco/garlador/garlador/GifImageView;)V");
        view.waitForFirstFrame();
        instance.stopMeasure("Lco/garlador/garlador/GifImageView;->accessWaitForFirstFrame(Lco/garlador/garlador/GifImageView;)V");
    }

    /**
     * Runs one tick on the calling thread; if running, that tick schedules the next one on
     * mainHandler.
     */
    static void accessShowFrame(GifImageView view) {
        Logger.d("Garlador|SafeDK: Execution> Lco/garlador/garlador/GifImageView;->accessShowFrame(Lco/garlador/garlador/GifImageView;)V");
        if (!DexBridge.isSDKEnabled("co.garlador")) {
            return;
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("co.garlador",
                "Lco/garlador/garlador/GifImageView;->accessShowFrame(Lco/garlador/garlador/GifImageView;)V");
        view.showFrame();
        instance.stopMeasure("Lco/garlador/garlador/GifImageView;->accessShowFrame(Lco/garlador/garlador/GifImageView;)V");
    }

    /**
     * Runs one decode on the calling thread, so it shares the buffer alternation with
     * frame-handler decodes.
     */
    static void accessLoadNextFrame(GifImageView view) {
        Logger.d("Garlador|SafeDK: Execution> Lco/garlador/garlador/GifImageView;->accessLoadNextFrame(Lco/garlador/garlador/GifImageView;)V");
        if (!DexBridge.isSDKEnabled("co.garlador")) {
            return;
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("co.garlador",
                "Lco/garlador/garlador/GifImageView;->accessLoadNextFrame(Lco/garlador/garlador/GifImageView;)V");
        view.loadNextFrame();
        instance.stopMeasure("Lco/garlador/garlador/GifImageView;->accessLoadNextFrame(Lco/garlador/garlador/GifImageView;)V");
    }

    /**
     * Returns the same object every time for a given view, because frameLock is assigned only at
     * construction.
     */
    static Object accessFrameLock(GifImageView view) {
        Logger.d("Garlador|SafeDK: Execution> Lco/garlador/garlador/GifImageView;->accessFrameLock(Lco/garlador/garlador/GifImageView;)Ljava/lang/Object;");
        if (!DexBridge.isSDKEnabled("co.garlador")) {
            return DexBridge.generateEmptyObject("Ljava/lang/Object;");
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("co.garlador",
                "Lco/garlador/garlador/GifImageView;->accessFrameLock(Lco/garlador/garlador/GifImageView;)Ljava/lang/Object;");
        Object lock = view.frameLock;
        instance.stopMeasure("Lco/garlador/garlador/GifImageView;->accessFrameLock(Lco/garlador/garlador/GifImageView;)Ljava/lang/Object;");
        return lock;
    }

    /**
     * Reads frameDrawable without locking; a caller that needs a value consistent with a
     * concurrent decode synchronizes on accessFrameLock's result.
     */
    static Drawable accessFrameDrawable(GifImageView view) {
        Logger.d("Garlador|SafeDK: Execution> Lco/garlador/garlador/GifImageView;->accessFrameDrawable(Lco/garlador/garlador/GifImageView;)Landroid/graphics/drawable/Drawable;");
        if (!DexBridge.isSDKEnabled("co.garlador")) {
            return (Drawable) DexBridge.generateEmptyObject("Landroid/graphics/drawable/Drawable;");
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("co.garlador",
                "Lco/garlador/garlador/GifImageView;->accessFrameDrawable(Lco/garlador/garlador/GifImageView;)Landroid/graphics/drawable/Drawable;");
        Drawable drawable = view.frameDrawable;
        instance.stopMeasure("Lco/garlador/garlador/GifImageView;->accessFrameDrawable(Lco/garlador/garlador/GifImageView;)Landroid/graphics/drawable/Drawable;");
        return drawable;
    }

    static Drawable accessDisplayedDrawable(GifImageView view) {
        Logger.d("Garlador|SafeDK: Execution> Lco/garlador/garlador/GifImageView;->accessDisplayedDrawable(Lco/garlador/garlador/GifImageView;)Landroid/graphics/drawable/Drawable;");
        if (!DexBridge.isSDKEnabled("co.garlador")) {
            return (Drawable) DexBridge.generateEmptyObject("Landroid/graphics/drawable/Drawable;");
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("co.garlador",
                "Lco/garlador/garlador/GifImageView;->accessDisplayedDrawable(Lco/garlador/garlador/GifImageView;)Landroid/graphics/drawable/Drawable;");
        Drawable drawable = view.displayedDrawable;
        instance.stopMeasure("Lco/garlador/garlador/GifImageView;->accessDisplayedDrawable(Lco/garlador/garlador/GifImageView;)Landroid/graphics/drawable/Drawable;");
        return drawable;
    }

    /**
     * Returns the AtomicLong itself, so the caller sees later updates from startInternal and can
     * also change it.
     */
    static AtomicLong accessStartNanos(GifImageView view) {
        Logger.d("Garlador|SafeDK: Execution> Lco/garlador/garlador/GifImageView;->accessStartNanos(Lco/garlador/garlador/GifImageView;)Ljava/util/concurrent/atomic/AtomicLong;");
        if (!DexBridge.isSDKEnabled("co.garlador")) {
            return (AtomicLong) DexBridge.generateEmptyObject("Ljava/util/concurrent/atomic/AtomicLong;");
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("co.garlador",
                "Lco/garlador/garlador/GifImageView;->accessStartNanos(Lco/garlador/garlador/GifImageView;)Ljava/util/concurrent/atomic/AtomicLong;");
        AtomicLong nanos = view.startNanos;
        instance.stopMeasure("Lco/garlador/garlador/GifImageView;->accessStartNanos(Lco/garlador/garlador/GifImageView;)Ljava/util/concurrent/atomic/AtomicLong;");
        return nanos;
    }
}
