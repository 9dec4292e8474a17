/*
 * Runs the SDK end to end under Robolectric with native graphics. It points the registry at the
 * ApiStandIn's URL through manifest meta-data and records three solid-colour frames. It then
 * starts a share through the chooser, acts out the picked target and the finished activity, feeds
 * an install referrer that names the share, queries the shares, and plays the recording in a
 * GifImageView. Each step that posts work to a background handler is followed by a drain of that
 * handler or an idle of the main looper, so each printed line shows finished work.
 */
package co.garlador.garlador;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import co.garlador.api.ApiStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/**
 * The game's part, step by step, against the API stand-in: record, share, pick, finish, referral,
 * query, preview.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GarladorExample {
    @Test
    public void run() throws Exception {
        // Try-with-resources closes the ApiStandIn when the run ends, even if a step throws.
        try (ApiStandIn api = new ApiStandIn()) {
            Application app = RuntimeEnvironment.getApplication();
            System.out.println("1. API stand-in at " + api.url());

            // The game's manifest meta-data co.garlador.garlador.API_URL points the SDK at the API.
            app.getApplicationInfo().metaData = new Bundle();
            // This must come before the registry is first made, because CodecRegistry's
            // constructor reads the URL only once; a registry made earlier would keep the default
            // URL.
            app.getApplicationInfo().metaData.putString("co.garlador.garlador.API_URL", api.url());
            CodecRegistry registry = CodecRegistry.getInstance(app);
            // getImplementation builds the SharingManager lazily and returns that same one on
            // every later call.
            SharingManager sharing = registry.getImplementation();
            System.out.println("2. Registry made, session " + registry.getSessionInfo().getSessionId());

            // The recording is keyed by the id "level-1", and the share config names that same id
            // below.
            RecordingResult recording = registry.getRecordingStore().getRecording(new RecordingConfig().id("level-1"));
            // Each 32x32 frame is filled with one colour, so pixel (0,0) of the preview later
            // tells which frame is shown.
            for (int color : new int[] {Color.RED, Color.GREEN, Color.BLUE}) {
                Bitmap frame = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
                frame.eraseColor(color);
                recording.recordFrame(frame);
            }
            System.out.println("3. Recorded " + recording.getFrames().size() + " frames");

            // Two share targets are installed so the chooser has apps to offer; the chat one is
            // the target picked later.
            TestSupport.installTarget("com.example.chat", "com.example.chat.Send", "2.4");
            TestSupport.installTarget("com.example.mail", "com.example.mail.Compose", "1.0");
            Activity game = Robolectric.buildActivity(Activity.class).setup().get();
            ShareConfig config = new ShareConfig();
            config.recordingId = "level-1";
            config.message = "Beat my score!";
            // startShare does its work on sharing.shareHandler, so that handler is drained before
            // the started activity is read.
            sharing.startShare(game, config, Uri.parse("https://play.example.com/game"), null, null);
            TestSupport.drain(sharing.shareHandler);
            // The started intent carries EXTRA_SHARE_ID and the chooser intent under
            // EXTRA_SHARE_INTENT. The chooser in turn wraps the main send intent under
            // EXTRA_INTENT.
            Intent shareIntent = shadowOf(game).getNextStartedActivity();
            String shareId = shareIntent.getStringExtra("EXTRA_SHARE_ID");
            Intent chooser = shareIntent.getParcelableExtra("EXTRA_SHARE_INTENT");
            Intent main = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            System.out.println("4. Share " + shareId + " opens a chooser; one target gets "
                    + main.getType() + " " + main.getParcelableExtra(Intent.EXTRA_STREAM)
                    + " and the text \"" + main.getStringExtra(Intent.EXTRA_TEXT).replace('\n', ' ') + "\"");

            // Setting up ShareActivity with that intent makes it start the chooser for a result,
            // which the next line captures.
            ShareActivity shareActivity = Robolectric.buildActivity(ShareActivity.class, shareIntent).setup().get();
            ShadowActivity.IntentForResult opened = shadowOf(shareActivity).getNextStartedActivityForResult();
            // The broadcast plays the part of the chooser reporting its pick.
            // IntentSelectedReceiver runs on the main looper, so the looper is idled before the
            // pending channel is read.
            app.sendBroadcast(new Intent("co.garlador.garlador.IntentSelectedReceiver.ACTION_SHARE_SELECTED")
                    .putExtra(Intent.EXTRA_CHOSEN_COMPONENT, new ComponentName("com.example.chat", "com.example.chat.Send")));
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("5. Picked " + sharing.getPendingChannel());

            // Returning RESULT_OK to ShareActivity ends the share. The share queue's handler is
            // drained so the events and media uploads reach the API before they are printed.
            shadowOf(shareActivity).receiveResult(opened.intent, Activity.RESULT_OK, null);
            TestSupport.drain(registry.getShareQueue().handler);
            System.out.println("6. Share ended, ShareActivity finishing: " + shareActivity.isFinishing()
                    + "; events at the API: " + api.events);
            System.out.println("   media uploaded: " + api.media);

            // The referrer link carries the share id as a query parameter, so the resulting
            // deep-link event can name the share.
            app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                    .putExtra("referrer", "https://play.example.com/game?garlador_share=" + shareId));
            shadowOf(Looper.getMainLooper()).idle();
            TestSupport.drain(registry.getShareQueue().handler);
            System.out.println("7. Referral gave " + api.events("deep-link"));

            // The query and its callback run on different loopers: the share queue's handler is
            // drained first, then the main looper is idled so the callback prints.
            sharing.queryShares(shares -> System.out.println("8. Query gave " + shares.size()
                    + " share(s), code valid: " + shares.get(0).getReferralCode().isValid()), null);
            TestSupport.drain(registry.getShareQueue().handler);
            shadowOf(Looper.getMainLooper()).idle();

            // Building the view starts setup on the frame thread. The first decoded frame reaches
            // the view through a main-thread post, so await keeps idling the main looper until a
            // drawable is set.
            GifImageView preview = new GifImageView(app, new PreviewData(recording));
            TestSupport.await(() -> {
                shadowOf(Looper.getMainLooper()).idle();
                return preview.getDrawable() != null;
            });
            System.out.println("9. Preview shows #" + shownColor(preview));
            // The frame thread decodes the next frame while the current one shows.
            Thread.sleep(300);
            // After start, the next tick is a delayed main-looper post. idleFor advances the
            // looper clock so that tick runs, and the sleeps give the frame thread time to decode.
            preview.start();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("   started: #" + shownColor(preview) + ", running: " + preview.isRunning());
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(300);
            System.out.println("   then #" + shownColor(preview) + ", running: " + preview.isRunning());
            // destroy stops the preview's frame work before the try block closes the API.
            preview.destroy();
        }
    }

    /**
     * Reads the top-left pixel of the shown bitmap as ARGB hex. The cast throws if the drawable is
     * null or is not a BitmapDrawable.
     */
    private static String shownColor(GifImageView preview) {
        return Integer.toHexString(((BitmapDrawable) preview.getDrawable()).getBitmap().getPixel(0, 0));
    }
}
