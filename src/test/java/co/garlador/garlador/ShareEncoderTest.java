/*
 * Checks the media files built when a recording is shared, and their upload to the ApiStandIn.
 * share() asks the SharingManager for a share intent for a recording id and reads back the
 * generated share id. That id prefixes the keys in api.media, as in id + "/GIF". Native graphics
 * mode means bitmaps are really drawn, so the PNG and the GIF, read through javax.imageio, can be
 * compared pixel by pixel.
 */
package co.garlador.garlador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import co.garlador.api.ApiStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.w3c.dom.Element;

import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareEncoderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ApiStandIn api;
    private CodecRegistry registry;

    @Before
    public void setUp() throws Exception {
        api = new ApiStandIn();
        registry = TestSupport.registry(api.url());
    }

    @After
    public void tearDown() {
        api.close();
    }

    /** Builds a share of the recording; returns the share's id. */
    private String share(String recordingId) {
        ShareConfig config = new ShareConfig();
        config.recordingId = recordingId;
        // merge(null) yields the immutable config that buildShareIntent takes. The tests check the
        // encoded files right after this returns.
        return registry.getImplementation().buildShareIntent(config.merge(null),
                Uri.parse("https://play.example.com/game"), null, null).getStringExtra("EXTRA_SHARE_ID");
    }

    @Test
    public void framesGiveLastFramePngAndGifAtPreviewDelaysBothUploaded() throws Exception {
        RecordingResult recording = RecordingTest.record(new RecordingConfig().id("rec")
                .lastFrameOverlayAsset("overlay.png"), Color.RED, Color.GREEN, Color.YELLOW);
        String id = share("rec");
        File png = MediaType.IMAGE.getFile(app, "rec", null);
        File gif = MediaType.GIF.getFile(app, "rec", null);
        assertEquals(Color.BLUE, BitmapFactory.decodeFile(png.getPath()).getPixel(3, 3));

        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(ImageIO.createImageInputStream(gif));
        // A separate PreviewData over the same recording supplies the frame count and the
        // per-frame delays the GIF must match.
        PreviewData preview = new PreviewData(recording);
        assertEquals(preview.getNumberOfFrames(), reader.getNumImages(true));
        for (int i = 0; i < 3; i++) {
            IIOMetadataNode root = (IIOMetadataNode) reader.getImageMetadata(i)
                    .getAsTree("javax_imageio_gif_image_1.0");
            Element control = (Element) root.getElementsByTagName("GraphicControlExtension").item(0);
            // GIF delays are stored in hundredths of a second, so a 100 ms preview delay must
            // appear as 10. Integer division floors, so 105 ms also gives 10.
            assertEquals(preview.getNextFrame().delayMs / 10, Integer.parseInt(control.getAttribute("delayTime")));
        }
        // Frame 1 keeps its green, while frame 2, the last one, carries the overlay.
        assertEquals(Color.GREEN, reader.read(1).getRGB(3, 3));
        assertEquals(Color.BLUE, reader.read(2).getRGB(3, 3));

        // Uploads finish off the test thread, so this polls until both have arrived. Each uploaded
        // size must equal the local file's length.
        TestSupport.await(() -> api.media.size() == 2);
        assertEquals(png.length(), (long) api.media.get(id + "/IMAGE"));
        assertEquals(gif.length(), (long) api.media.get(id + "/GIF"));
    }

    private Bitmap image(String recordingId, RecordingConfig config) {
        RecordingResult recording = RecordingTest.record(config.id(recordingId), Color.RED);
        // Calls the first encoder directly instead of going through a share. The result is then
        // read back as the IMAGE file.
        ShareEncoder.getEncoders(app).get(0).encode(app, recording, new ShareConfig(),
                new ShareConfig().createShare(recordingId), registry.getShareQueue(), null);
        return BitmapFactory.decodeFile(MediaType.IMAGE.getFile(app, recordingId, null).getPath());
    }

    @Test
    public void drawableOverlayIsDrawnAndUnreadableOverlayLeavesFrame() {
        Bitmap red = BitmapFactory.decodeFile(RecordingTest.record(new RecordingConfig().id("plain"), Color.RED)
                .getFrames().get(0).getPath());
        // Compared with a plain red frame, a drawable overlay must change the image. An overlay
        // asset that cannot be read must leave the image identical, and getLastFrameOverlay must
        // report 0.
        assertFalse(red.sameAs(image("drawable",
                new RecordingConfig().lastFrameOverlayDrawable(android.R.drawable.star_big_on))));
        assertTrue(red.sameAs(image("missing", new RecordingConfig().lastFrameOverlayAsset("missing.png"))));
        assertEquals(0, new RecordingConfig().lastFrameOverlayAsset("missing.png").getLastFrameOverlay());
    }

    @Test
    public void videoRecordingUploadsItsFileThroughSingleEncoder() throws Exception {
        File video = MediaType.VIDEO.getFile(app, "video", null);
        // 1234 zero bytes are enough, since only the uploaded size is checked.
        Files.write(video.toPath(), new byte[1234]);
        // With a media path set, sharing is expected to upload that file as VIDEO.
        RecordingTest.record(new RecordingConfig().id("video")).setMediaPath(video.getPath());
        String id = share("video");
        TestSupport.await(() -> api.media.containsKey(id + "/VIDEO"));
        assertEquals(1234, (int) api.media.get(id + "/VIDEO"));
        // Draining after the upload gives any further upload time to land, before checking that
        // the video was the only one.
        TestSupport.drain(registry.getShareQueue().handler);
        assertEquals(1, api.media.size());
    }
}
