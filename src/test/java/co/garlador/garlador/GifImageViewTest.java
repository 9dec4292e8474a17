/*
 * Robolectric tests of the GIF view playing a three-frame red, green, blue recording. The main
 * looper is idled by hand to drive frame timing, while a separate frame thread decodes the next
 * frame, and awaitDecode waits for that decode. The tests cover stepping at the frame delay,
 * stopping or wrapping after the last frame, pausing on focus loss, shutting down the frame
 * thread, and an empty recording.
 */
package co.garlador.garlador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifImageViewTest {
    private GifImageView view;
    private int frameDelay;

    @Before
    public void setUp() throws Exception {
        // Clears the codec registry's static instance so no instance is carried over between
        // tests.
        CodecRegistry.instance = null;
        PreviewData preview = new PreviewData(RecordingTest.record(new RecordingConfig().id("gif"),
                Color.RED, Color.GREEN, Color.BLUE));
        // Frame 0 is not the last frame, so this is 1000 / playbackFrameRate, the gap between the
        // early frames.
        frameDelay = preview.getCurrentFrame().delayMs;
        view = new GifImageView(RuntimeEnvironment.getApplication(), preview);
        // Idles the main looper until the first frame is shown, then waits for the second frame's
        // decode, so each test starts on red with green ready.
        TestSupport.await(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return view.getDrawable() != null;
        });
        awaitDecode();
    }

    @After
    public void tearDown() {
        view.destroy();
    }

    /** Waits until the frame thread has decoded the frame after the one on screen. */
    private void awaitDecode() throws InterruptedException {
        TestSupport.await(() -> GifImageView.accessFrameDrawable(view) != view.getDrawable());
    }

    private int shown() {
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(0, 0);
    }

    /** Starts and shows frame 2, then waits for frame 3's decode. */
    private void start() throws InterruptedException {
        view.start();
        shadowOf(Looper.getMainLooper()).idle();
        // Starting moves at once to the second frame, which was already decoded.
        assertEquals(Color.GREEN, shown());
        awaitDecode();
    }

    private void idleFor(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void showsFramesInTurnAtTheirDelaysAndStopsAfterLast() throws Exception {
        assertEquals(Color.RED, shown());
        start();
        // One millisecond short of the delay still shows green, and the next millisecond brings
        // blue.
        idleFor(frameDelay - 1);
        assertEquals(Color.GREEN, shown());
        idleFor(1);
        assertEquals(Color.BLUE, shown());
        TestSupport.await(() -> !view.isRunning());
        // Without repeat the view has stopped, so another second changes nothing.
        idleFor(1000);
        assertEquals(Color.BLUE, shown());
    }

    @Test
    public void repeatWrapsToFirstFrame() throws Exception {
        view.setRepeat(true);
        start();
        idleFor(frameDelay);
        assertEquals(Color.BLUE, shown());
        awaitDecode();
        // The blue frame's last-frame delay runs out within this second, and playback then wraps
        // to red.
        idleFor(1000);
        assertEquals(Color.RED, shown());
        assertTrue(view.isRunning());
    }

    @Test
    public void focusLossStopsAndRegainResumesOnlyWhenItWasRunning() throws Exception {
        // Focus changes before start must not start playback.
        view.onWindowFocusChanged(false);
        view.onWindowFocusChanged(true);
        assertFalse(view.isRunning());
        view.setRepeat(true);
        start();
        view.onWindowFocusChanged(false);
        assertFalse(view.isRunning());
        view.onWindowFocusChanged(true);
        assertTrue(view.isRunning());
        // One loop only: the tick posted before the loss must not run beside the new one.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Color.BLUE, shown());
        awaitDecode();
        // Blue must last the full 1000 ms; a leftover tick from before the focus loss would switch
        // to red early.
        idleFor(999);
        assertEquals(Color.BLUE, shown());
        idleFor(1);
        assertEquals(Color.RED, shown());
    }

    @Test
    public void destroyStopsViewAndFrameThread() throws Exception {
        start();
        view.destroy();
        assertFalse(view.isRunning());
        CountDownLatch ran = new CountDownLatch(1);
        view.postToFrameHandler(ran::countDown);
        // A task posted after destroy must not run within 200 ms, which shows the frame thread is
        // gone.
        assertFalse(ran.await(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void startWithoutFramesDoesNothing() {
        GifImageView empty = new GifImageView(RuntimeEnvironment.getApplication(),
                new PreviewData(RecordingTest.record(new RecordingConfig().id("empty"))));
        empty.start();
        assertFalse(empty.isRunning());
        empty.destroy();
    }
}
