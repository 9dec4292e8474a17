/*
 * Checks how shares are stored locally, synced to the ApiStandIn and retried. syncedShare saves a
 * share, queues it and drains the queue so its sync attempt has finished. restartAgainst models a
 * new app start: it drops the old manager's pending work and builds a registry against another
 * server. It then moves the main clock past the start-up delay and drains both handlers. Tests
 * that close api first use this to model a server that is down and later comes back.
 */
package co.garlador.garlador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import co.garlador.api.ApiStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShareSyncTest {
    private ApiStandIn api;
    private CodecRegistry registry;
    private SharingManager sharingManager;

    @Before
    public void setUp() throws Exception {
        api = new ApiStandIn();
        registry = TestSupport.registry(api.url());
        sharingManager = registry.getImplementation();
    }

    @After
    public void tearDown() {
        api.close();
    }

    private Share syncedShare(String id) throws InterruptedException {
        Share share = new ShareConfig().createShare(id);
        sharingManager.saveShare(share);
        registry.getShareQueue().enqueue(share);
        TestSupport.drain(registry.getShareQueue().handler);
        return share;
    }

    /** A SharingManager made now does its start-up work once the clock passes 2 s. */
    private void restartAgainst(ApiStandIn up) throws Exception {
        // Removes the old manager's delayed work so it cannot run beside the new manager's
        // start-up.
        sharingManager.shareHandler.removeCallbacksAndMessages(null);
        registry = TestSupport.registry(up.url());
        sharingManager = registry.getImplementation();
        // Three seconds on the main clock clears the start-up delay. The work that start-up posts
        // to the two handlers is then waited for by the drains.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        TestSupport.drain(sharingManager.shareHandler);
        TestSupport.drain(registry.getShareQueue().handler);
    }

    @Test
    public void enqueuedShareGetsReferralCodeAndIsStoredSynced() throws Exception {
        syncedShare("s1");

        // With no callback and no filter, queryShares lists the stored synced shares. The next
        // test shows that an unsynced saved share is left out of this count.
        List<Share> stored = sharingManager.queryShares(null, null);
        assertEquals(1, stored.size());
        assertTrue(stored.get(0).isSynced());
        assertTrue(stored.get(0).getReferralCode().isValid());
        // The referral code must reach the server's copy as well as the local one.
        assertTrue(api.shares.get("s1").getAsJsonObject("referralCode").has("code"));
    }

    @Test
    public void queryHandsApiCopiesOfAcceptedSyncedSharesToCallbackOnMainThread() throws Exception {
        syncedShare("a");
        syncedShare("b");
        // Saved but never queued, so it stays unsynced and must not show up in queries.
        sharingManager.saveShare(new ShareConfig().createShare("unsynced"));
        List<String> got = new ArrayList<>();
        Garlador.ShareCallback callback = shares -> {
            // The callback is reached only after the queue handler is drained and the main looper
            // idled. It must run on the main thread.
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            for (Share share : shares) {
                got.add(share.getId());
            }
        };

        // The filter leaves only b. The list comes back at once, while the callback receives its
        // copies later.
        assertEquals(1, sharingManager.queryShares(callback, share -> share.getId().equals("b")).size());
        TestSupport.drain(registry.getShareQueue().handler);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("b"), got);

        assertEquals(2, sharingManager.queryShares(null, null).size());
        try {
            // A filter that throws must surface as a WrappedException, with the original exception
            // as its cause.
            sharingManager.queryShares(null, share -> {
                throw new IllegalStateException("filter failed");
            });
            fail();
        } catch (WrappedException e) {
            assertTrue(e.getCause() instanceof IllegalStateException);
        }

        sharingManager.removeShares(share -> share.getId().equals("a"));
        List<Share> left = sharingManager.queryShares(null, null);
        assertEquals(1, left.size());
        assertEquals("b", left.get(0).getId());
    }

    @Test
    public void unsyncedShareIsSentAgainByNextStart() throws Exception {
        // With the server closed, the sync fails and the share is not counted as synced.
        api.close();
        syncedShare("late");
        assertTrue(sharingManager.queryShares(null, null).isEmpty());

        try (ApiStandIn up = new ApiStandIn()) {
            // The new start must resend late. Once the queue is drained, the share counts as
            // synced.
            restartAgainst(up);
            assertTrue(up.shares.containsKey("late"));
            TestSupport.drain(registry.getShareQueue().handler);
            assertEquals(1, sharingManager.queryShares(null, null).size());
        }
    }

    @Test
    public void loadedBehaviorsDecideNextSharesFlags() throws Exception {
        TestSupport.installTarget("com.example.chat", "com.example.chat.Send", "1.0");
        // The server supplies flag 1 for MEDIA_IMAGE and 0 for POSTCARD on the chat package. The
        // default share's target is expected to get FLAG_ACTIVITY_NEW_TASK, just as flag 1 does in
        // ShareTest.
        api.behaviors = "[{\"type\":\"MEDIA_IMAGE\",\"behaviors\":{\"com.example.chat\":1}},"
                + "{\"type\":\"POSTCARD\",\"behaviors\":{\"com.example.chat\":0}}]";
        restartAgainst(api);
        // One more idle lets behaviors handed to the main thread take effect before the intent is
        // built.
        shadowOf(Looper.getMainLooper()).idle();

        Intent intent = sharingManager.buildShareIntent(new ShareConfig().merge(null),
                Uri.parse("https://play.example.com/game"), null, null);
        Intent chooser = intent.getParcelableExtra("EXTRA_SHARE_INTENT");
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue((target.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void failedMediaIsKeptForNextStartThenUploadedAndDeleted() throws Exception {
        api.close();
        File media = DeepLinkValidator.getMediaDirectory(RuntimeEnvironment.getApplication());
        // Three old GIFs with ascending modified times fill the media folder. The folder ends with
        // two files, m1.gif among them, so keeping the failed media removes older files.
        for (int i = 0; i < 3; i++) {
            File old = new File(media, "old" + i + ".gif");
            assertTrue(old.createNewFile());
            assertTrue(old.setLastModified(1000L * i));
        }
        File gif = MediaType.GIF.getFile(RuntimeEnvironment.getApplication(), "rec", null);
        // Accepts an existing file as well as a new one.
        assertTrue(gif.createNewFile() || gif.exists());
        registry.getShareQueue().enqueueMedia(RuntimeEnvironment.getApplication(), MediaType.GIF, gif,
                new ShareConfig().createShare("m1"));
        TestSupport.drain(registry.getShareQueue().handler);

        File kept = new File(media, "m1.gif");
        // A failed upload moves the file into the media folder, named after the share id, and the
        // original is removed.
        assertTrue(kept.exists());
        assertFalse(gif.exists());
        assertEquals(2, media.listFiles().length);

        try (ApiStandIn up = new ApiStandIn()) {
            restartAgainst(up);
            // After a restart with the server up, the kept file is uploaded and then deleted.
            assertNotNull(up.media.get("m1/GIF"));
            assertFalse(kept.exists());
        }
    }
}
