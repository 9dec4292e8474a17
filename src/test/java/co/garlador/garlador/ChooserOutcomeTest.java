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
import android.net.Uri;
import android.os.Looper;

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

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChooserOutcomeTest {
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
        System.clearProperty("safedk.co.garlador");
        api.close();
    }

    private Intent startShare() throws InterruptedException {
        sharingManager.startShare(game, null, SOURCE, null, null);
        TestSupport.drain(sharingManager.shareHandler);
        return shadowOf(game).getNextStartedActivity();
    }

    private JsonObject lastEvent(String name) throws InterruptedException {
        TestSupport.drain(registry.getShareQueue().handler);
        List<JsonObject> events = api.events(name);
        return events.get(events.size() - 1).getAsJsonObject("properties");
    }

    @Test
    public void chooserBroadcastReportsPickedAppAndCountsIt() throws Exception {
        String first = registry.getTargetProvider().getTargets(false, Collections.emptyMap()).get(0).getPackageName();
        String other = first.equals("com.example.chat") ? "com.example.mail" : "com.example.chat";
        String activity = other.equals("com.example.chat") ? "com.example.chat.Send" : "com.example.mail.Compose";

        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("co.garlador.garlador.IntentSelectedReceiver.ACTION_SHARE_SELECTED")
                        .putExtra(Intent.EXTRA_CHOSEN_COMPONENT, new ComponentName(other, activity)));
        shadowOf(Looper.getMainLooper()).idle();

        String channel = ShareTarget.normalizeChannel(other, activity);
        assertEquals(channel, sharingManager.getPendingChannel());
        JsonObject event = lastEvent("share-channel-selected");
        assertEquals(channel, event.get("channel").getAsString());
        assertEquals(other.equals("com.example.chat") ? "3.2" : "1.0", event.get("appVersion").getAsString());
        assertEquals(other, registry.getTargetProvider().getTargets(false, Collections.emptyMap()).get(0).getPackageName());
    }

    @Test
    public void shareResultIsReportedAndEndsTheShare() throws Exception {
        for (int result : new int[] {Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            Intent shareActivityIntent = startShare();
            assertNotNull(shareActivityIntent);
            String shareId = shareActivityIntent.getStringExtra("EXTRA_SHARE_ID");
            sharingManager.setPendingChannel("com.example.chat/.Send");
            ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, shareActivityIntent).setup().get();
            ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
            assertEquals(0, chooser.requestCode);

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
        controller.recreate();
        for (ShadowActivity.IntentForResult started; (started = shadowOf(controller.get()).getNextStartedActivityForResult()) != null; ) {
            assertNotEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        }

        ShareActivity empty = Robolectric.buildActivity(ShareActivity.class, new Intent()).setup().get();
        assertTrue(empty.isFinishing());

        System.setProperty("safedk.co.garlador", "false");
        ShareActivity disabled = Robolectric.buildActivity(ShareActivity.class, shareActivityIntent).setup().get();
        assertTrue(disabled.isFinishing());
        assertNull(shadowOf(disabled).getNextStartedActivityForResult());
    }
}
