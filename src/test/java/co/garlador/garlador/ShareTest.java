/*
 * Exercises the share flow end to end, against fake installed apps and the ApiStandIn. setUp
 * installs mail and chat targets that accept images and starts a plain Activity as the game.
 * startShare and started drain the manager's handler, because the activity start is posted there.
 * They return the intent the game launched, or null when no share started. targets unpacks the
 * chooser inside that intent into ACTION_SEND intents keyed by package. lastEvent drains the share
 * queue first, so events sent through it have reached the server.
 */
package co.garlador.garlador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;

import co.garlador.api.ApiStandIn;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * The share link is built on this URL by appending garlador_share=<id>.
     */
    private static final Uri SOURCE = Uri.parse("https://play.example.com/game");

    private ApiStandIn api;
    private CodecRegistry registry;
    private SharingManager sharingManager;
    private Activity game;

    @Before
    public void setUp() throws Exception {
        api = new ApiStandIn();
        registry = TestSupport.registry(api.url());
        sharingManager = registry.getImplementation();
        TestSupport.installTarget("com.example.mail", "com.example.mail.Compose", "1.0");
        TestSupport.installTarget("com.example.chat", "com.example.chat.Send", "3.2");
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Clears the property that the disabled-activity test sets, so later tests run with
        // sharing left on.
        System.clearProperty("safedk.co.garlador");
        api.close();
    }

    private void recordFrames(String recordingId) {
        RecordingResult recording = registry.getRecordingStore().getRecording(new RecordingConfig().id(recordingId));
        // Two blank frames give the recording media to share.
        recording.recordFrame(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        recording.recordFrame(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
    }

    private Intent started() throws InterruptedException {
        TestSupport.drain(sharingManager.shareHandler);
        // Null when the manager refused to start a share.
        return shadowOf(game).getNextStartedActivity();
    }

    private Intent startShare() throws InterruptedException {
        sharingManager.startShare(game, null, SOURCE, null, null);
        return started();
    }

    private JsonObject lastEvent(String name) throws InterruptedException {
        TestSupport.drain(registry.getShareQueue().handler);
        List<JsonObject> events = api.events(name);
        // Only the newest event of that name is read, so events from earlier loop passes do not
        // matter.
        return events.get(events.size() - 1).getAsJsonObject("properties");
    }

    /** The chooser's ACTION_SEND intents by package. */
    private static Map<String, Intent> targets(Intent shareActivityIntent) {
        // The chooser travels under EXTRA_SHARE_INTENT. Its main intent and its initial intents
        // together make up the per-target intents.
        Intent chooser = shareActivityIntent.getParcelableExtra("EXTRA_SHARE_INTENT");
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        List<Intent> intents = new ArrayList<>();
        intents.add(chooser.getParcelableExtra(Intent.EXTRA_INTENT));
        for (Parcelable extra : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
            intents.add((Intent) extra);
        }
        Map<String, Intent> byPackage = new HashMap<>();
        for (Intent intent : intents) {
            assertEquals(Intent.ACTION_SEND, intent.getAction());
            // Keyed by package, so a second intent for the same package would replace the first.
            // Each test installs one activity per package.
            byPackage.put(intent.getComponent().getPackageName(), intent);
        }
        return byPackage;
    }

    private ImmutableShareConfig config(String recordingId) {
        ShareConfig config = new ShareConfig();
        config.recordingId = recordingId;
        return config.merge(null);
    }

    @Test
    public void startShareOpensShareActivityWithChooserOverEveryTarget() throws Exception {
        recordFrames("r1");
        ShareConfig config = new ShareConfig();
        config.recordingId = "r1";
        config.message = "Beat my score";

        sharingManager.startShare(game, config, SOURCE, null, null);

        Intent intent = started();
        assertEquals(ShareActivity.class.getName(), intent.getComponent().getClassName());
        String shareId = intent.getStringExtra("EXTRA_SHARE_ID");
        Map<String, Intent> targets = targets(intent);
        // Each of the two installed apps gets its own intent.
        assertEquals(2, targets.size());
        String link = "https://play.example.com/game?garlador_share=" + shareId;
        for (Intent target : targets.values()) {
            // The plain text joins message and link with a newline. The HTML text must link the
            // same URL.
            assertEquals("Beat my score\n" + link, target.getStringExtra(Intent.EXTRA_TEXT));
            assertTrue(target.getStringExtra(Intent.EXTRA_HTML_TEXT).contains("href=\"" + link + "\""));
            Uri stream = target.getParcelableExtra(Intent.EXTRA_STREAM);
            // Media is served through the app's FileProvider authority. The intent type must match
            // the type that the resolver reports for that URI.
            assertEquals("co.garlador.garlador.garlador_file_provider", stream.getAuthority());
            assertEquals(target.getType(), RuntimeEnvironment.getApplication().getContentResolver().getType(stream));
            assertNotNull(target.getType());
        }
        // The share must also be saved in the garlador-shares preference set.
        assertTrue(registry.getPreferences().getStringSet("garlador-shares", Collections.emptySet())
                .iterator().next().contains(shareId));
        // Sync runs in the background, so this polls until the server has the share.
        TestSupport.await(() -> api.shares.containsKey(shareId));
    }

    @Test
    public void secondShareWithinTwoSecondsIsRefusedUntilTheShareEnds() throws Exception {
        assertNotNull(startShare());
        // A second call while the first share is in progress is refused.
        assertNull(startShare());

        // After 2.1 s on the main clock the guard has lapsed, and clearShareInProgress ends it at
        // once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertNotNull(startShare());

        SharingManager.clearShareInProgress();
        assertNotNull(startShare());
    }

    @Test
    public void channelOffersItsTargetsOrEveryTargetWhenNoneMatches() throws Exception {
        // The email channel narrows the chooser to the mail app.
        sharingManager.shareToEmail(game, null, SOURCE);
        assertEquals(Collections.singleton("com.example.mail"), targets(started()).keySet());

        SharingManager.clearShareInProgress();
        // This channel matches neither installed app, so both are offered. clearShareInProgress
        // first lifts the guard left by the previous share.
        sharingManager.shareToTwitter(game, null, SOURCE);
        assertEquals(2, targets(started()).size());
    }

    @Test
    public void fallbackImageIsSharedWhenRecordingHasNoMedia() throws Exception {
        // DefaultBehaviors give this package flag 4, which takes the fallback.
        TestSupport.installTarget("com.facebook.katana", "com.facebook.katana.Share", "1.0");
        ShareConfig config = new ShareConfig();
        config.fallbackImage = android.R.drawable.ic_menu_share;
        Intent byResource = targets(sharingManager.buildShareIntent(config.merge(null), SOURCE, null, null))
                .get("com.facebook.katana");
        Uri stream = byResource.getParcelableExtra(Intent.EXTRA_STREAM);
        // A drawable fallback is written out as a PNG. The asset fallback below is shared under
        // its own file name.
        assertTrue(stream.getPath().endsWith(".png"));
        assertEquals("image/png", byResource.getType());

        config.fallbackImage = null;
        config.fallbackImageAsset = "overlay.png";
        Intent byAsset = targets(sharingManager.buildShareIntent(config.merge(null), SOURCE, null, null))
                .get("com.facebook.katana");
        assertTrue(((Uri) byAsset.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("/overlay.png"));
    }

    @Test
    public void behaviorFlagsPickEachTargetsMedia() throws Exception {
        TestSupport.installTarget("com.example.news", "com.example.news.Post", "1.0");
        TestSupport.installTarget("com.example.pics", "com.example.pics.Post", "1.0");
        recordFrames("r2");
        ShareBehavior behavior = new ShareBehavior();
        behavior.type = ShareBehavior.Type.MEDIA_GIF;
        // Flags set per package under MEDIA_GIF. The expected results are: 2 gives plain text with
        // no stream, 4 a PNG, 8 the GIF, and 1 a PNG plus FLAG_ACTIVITY_NEW_TASK.
        behavior.behaviors = Map.of("com.example.mail", 2, "com.example.chat", 4,
                "com.example.news", 8, "com.example.pics", 1);
        // Hands the behaviors to the manager directly instead of loading them from the server.
        sharingManager.onShareBehaviorsLoaded(List.of(behavior));

        Map<String, Intent> targets = targets(sharingManager.buildShareIntent(config("r2"), SOURCE, null, null));

        assertEquals("text/plain", targets.get("com.example.mail").getType());
        assertNull(targets.get("com.example.mail").getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("image/png", targets.get("com.example.chat").getType());
        assertEquals("image/gif", targets.get("com.example.news").getType());
        assertEquals("image/png", targets.get("com.example.pics").getType());
        assertTrue((targets.get("com.example.pics").getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void mergeLaysTheOtherConfigsSetFieldsOverThisOnes() {
        ShareConfig base = new ShareConfig();
        base.message = "base";
        base.modalTitle = "Title";
        ShareConfig other = new ShareConfig();
        other.message = "other";
        other.strategy = SharingStrategy.LINK;

        ImmutableShareConfig merged = base.merge(other);
        // Fields set in other win, such as message and strategy. Unset ones fall back to base,
        // such as modalTitle. With null, base's own values stand and strategy defaults to MEDIA.
        assertEquals("other", merged.getMessage());
        assertEquals("Title", merged.getModalTitle());
        assertEquals(SharingStrategy.LINK, merged.getStrategy());
        assertEquals("base", base.merge(null).getMessage());
        assertEquals(SharingStrategy.MEDIA, base.merge(null).getStrategy());
    }

    @Test
    public void chooserBroadcastReportsPickedAppAndCountsIt() throws Exception {
        // Picks whichever app is not first in the target order, so the test can see the pick move
        // it to the front.
        String first = registry.getTargetProvider().getTargets(false, Collections.emptyMap()).get(0).getPackageName();
        String other = first.equals("com.example.chat") ? "com.example.mail" : "com.example.chat";
        String activity = other.equals("com.example.chat") ? "com.example.chat.Send" : "com.example.mail.Compose";

        // Acts as the chooser reporting the picked component to the app's receiver.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("co.garlador.garlador.IntentSelectedReceiver.ACTION_SHARE_SELECTED")
                        .putExtra(Intent.EXTRA_CHOSEN_COMPONENT, new ComponentName(other, activity)));
        shadowOf(Looper.getMainLooper()).idle();

        String channel = ShareTarget.normalizeChannel(other, activity);
        assertEquals(channel, sharingManager.getPendingChannel());
        JsonObject event = lastEvent("share-channel-selected");
        assertEquals(channel, event.get("channel").getAsString());
        // appVersion comes from the installed package's versionName: 3.2 for chat and 1.0 for
        // mail.
        assertEquals(other.equals("com.example.chat") ? "3.2" : "1.0", event.get("appVersion").getAsString());
        // Counting the pick moves that app to the front of getTargets.
        assertEquals(other, registry.getTargetProvider().getTargets(false, Collections.emptyMap()).get(0).getPackageName());
    }

    @Test
    public void eachChoosersPickIsBroadcastWithItsOwnShareId() throws Exception {
        for (int i = 0; i < 2; i++) {
            // Lifts the guard, so the second pass is not refused inside the 2 s window.
            SharingManager.clearShareInProgress();
            Intent shareActivityIntent = startShare();
            Intent chooser = shareActivityIntent.getParcelableExtra("EXTRA_SHARE_INTENT");
            // Fires the chooser's own result IntentSender, as the system does after a pick. The
            // broadcast it causes must carry this chooser's share id, not the first pass's.
            IntentSender sender = chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER);
            sender.sendIntent(game, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT,
                    new ComponentName("com.example.chat", "com.example.chat.Send")), null, null);
            shadowOf(Looper.getMainLooper()).idle();
            List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
            assertEquals(shareActivityIntent.getStringExtra("EXTRA_SHARE_ID"),
                    broadcasts.get(broadcasts.size() - 1).getStringExtra("EXTRA_SHARE_ID"));
        }
        // The pending channel keeps the last pick in package/.Activity form.
        assertEquals("com.example.chat/.Send", sharingManager.getPendingChannel());
    }

    @Test
    public void shareResultIsReportedAndEndsTheShare() throws Exception {
        for (int result : new int[] {Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            Intent shareActivityIntent = startShare();
            assertNotNull(shareActivityIntent);
            String shareId = shareActivityIntent.getStringExtra("EXTRA_SHARE_ID");
            // Set by hand, as if a pick had been reported, so the result event has a channel to
            // report.
            sharingManager.setPendingChannel("com.example.chat/.Send");
            ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, shareActivityIntent).setup().get();
            // ShareActivity must open the chooser for a result, with request code 0.
            ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
            assertEquals(0, chooser.requestCode);

            // Either result finishes the activity and clears the pending channel. success is
            // reported true only for RESULT_OK.
            shadowOf(activity).receiveResult(chooser.intent, result, null);

            assertTrue(activity.isFinishing());
            assertNull(sharingManager.getPendingChannel());
            JsonObject event = lastEvent("share-result");
            assertEquals("com.example.chat/.Send", event.get("channel").getAsString());
            assertEquals(shareId, event.get("shareId").getAsString());
            assertEquals(result == Activity.RESULT_OK, event.get("success").getAsBoolean());
        }
    }

    @Test
    public void restoredOrEmptyOrDisabledShareActivityOpensNoChooser() throws Exception {
        Intent shareActivityIntent = startShare();
        ActivityController<ShareActivity> controller =
                Robolectric.buildActivity(ShareActivity.class, shareActivityIntent).setup();
        assertNotNull(shadowOf(controller.get()).getNextStartedActivityForResult());
        // A recreated activity must not open the chooser a second time. Every activity it starts
        // is checked, not just the first.
        controller.recreate();
        for (ShadowActivity.IntentForResult started; (started = shadowOf(controller.get()).getNextStartedActivityForResult()) != null; ) {
            assertNotEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        }

        // An intent without share extras makes the activity finish at once.
        ShareActivity empty = Robolectric.buildActivity(ShareActivity.class, new Intent()).setup().get();
        assertTrue(empty.isFinishing());

        // With this property set to false, the activity finishes without starting anything.
        System.setProperty("safedk.co.garlador", "false");
        ShareActivity disabled = Robolectric.buildActivity(ShareActivity.class, shareActivityIntent).setup().get();
        assertTrue(disabled.isFinishing());
        assertNull(shadowOf(disabled).getNextStartedActivityForResult());
    }
}
