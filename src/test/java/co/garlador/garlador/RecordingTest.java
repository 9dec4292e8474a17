/*
 * Checks how a recording capped by maxFrames handles extra frames under each overflow strategy.
 * The record helper pushes solid 8x8 bitmaps into the recording that the store returns for a
 * config. The frames helper puts each frame's number in the red channel, and kept reads red back
 * from each stored frame file. A kept list such as [3, 4, 5] therefore names exactly which frames
 * survived.
 */
package co.garlador.garlador;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    @Before
    public void setUp() {
        // Drops the registry singleton so each test gets a fresh registry and recording store.
        CodecRegistry.instance = null;
    }

    /** Records 8x8 frames of the given colours into the store's recording for the config's id. */
    static RecordingResult record(RecordingConfig config, int... colours) {
        // The store is looked up again on every call. The highlight test relies on a second call
        // with the same config id reaching the recording from the first call.
        RecordingResult recording = CodecRegistry.getInstance(RuntimeEnvironment.getApplication())
                .getRecordingStore().getRecording(config);
        for (int colour : colours) {
            Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(colour);
            recording.recordFrame(bitmap);
        }
        return recording;
    }

    /** Frame n has red n. */
    private static int[] frames(int from, int to) {
        // The range is inclusive, so frames(1, 5) gives five colours with red 1 to 5. Red stays
        // exact only while numbers are within 0..255.
        int[] colours = new int[to - from + 1];
        for (int i = 0; i < colours.length; i++) {
            colours[i] = Color.rgb(from + i, 0, 0);
        }
        return colours;
    }

    private static List<Integer> kept(RecordingResult recording) {
        List<Integer> numbers = new ArrayList<>();
        for (File file : recording.getFrames()) {
            // Only pixel (0,0) is read, which is enough because every frame is one solid colour.
            // The assertions need red to come back unchanged from the stored file.
            numbers.add(Color.red(BitmapFactory.decodeFile(file.getPath()).getPixel(0, 0)));
        }
        return numbers;
    }

    @Test
    public void latestKeepsNewestFramesAndStopKeepsFirst() {
        // With room for 3 frames and frames 1..5 sent, LATEST is expected to keep 3, 4, 5 and STOP
        // to keep 1, 2, 3.
        RecordingResult latest = record(new RecordingConfig().id("latest").maxFrames(3)
                .overflowStrategy(OverflowStrategy.LATEST), frames(1, 5));
        RecordingResult stop = record(new RecordingConfig().id("stop").maxFrames(3)
                .overflowStrategy(OverflowStrategy.STOP), frames(1, 5));
        assertEquals(List.of(3, 4, 5), kept(latest));
        assertEquals(List.of(1, 2, 3), kept(stop));
        // Counts the files in the frames folder to show that dropped frames are gone from disk,
        // not just left out of getFrames.
        assertEquals(3, latest.getFrames().get(0).getParentFile().list().length);
    }

    @Test
    public void highlightKeepsBestScoredFrameAtPeakLocation() {
        RecordingConfig config = new RecordingConfig().id("highlight").maxFrames(10)
                .overflowStrategy(OverflowStrategy.HIGHLIGHT);
        RecordingResult recording = record(config, frames(1, 11));
        // The score changes to 5 after frame 11 is recorded. The expected 6..15 is a ten-frame
        // window that contains frame 11 and runs past it, rather than the newest ten, 11..20.
        recording.getConfig().recordingOverflowStrategy.registerScoreChange(5);
        record(config, frames(12, 20));
        assertEquals(List.of(6, 7, 8, 9, 10, 11, 12, 13, 14, 15), kept(recording));
        assertEquals(5, recording.getConfig().recordingOverflowStrategy.getRecordingScore());
    }
}
