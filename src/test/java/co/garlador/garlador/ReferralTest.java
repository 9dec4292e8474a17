/*
 * Sends install-referrer broadcasts to the app and checks which of them become deep-link events at
 * the ApiStandIn. sendReferral runs the receiver on the main looper. It then drains the share
 * queue's handler, so any event handed to that queue has gone out before the assertions read api.
 */
package co.garlador.garlador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import co.garlador.api.ApiStandIn;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReferralTest {
    private ApiStandIn api;
    private CodecRegistry registry;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        api = new ApiStandIn();
        registry = TestSupport.registry(api.url());
    }

    @After
    public void tearDown() {
        api.close();
    }

    private void sendReferral(String referrer) throws InterruptedException {
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER");
        // A null referrer sends the broadcast with no extra at all, which covers the missing case.
        if (referrer != null) {
            intent.putExtra("referrer", referrer);
        }
        app.sendBroadcast(intent);
        // The broadcast is delivered through the main looper, so it must be idled before the queue
        // is drained.
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.drain(registry.getShareQueue().handler);
    }

    @Test
    public void shareLinkReferrerBecomesDeepLinkEvent() throws Exception {
        // Builds the link the same way shares do, so the referrer carries share-7 in the form the
        // receiver accepts.
        String link = new ShareConfig().createShare("share-7").buildUri("play.example.com", "/game").toString();

        sendReferral(link);

        List<JsonObject> events = api.events("deep-link");
        assertEquals(1, events.size());
        assertEquals("share-7", events.get(0).getAsJsonObject("properties").get("shareId").getAsString());
    }

    @Test
    public void emptyMissingAndForeignReferrersAreDropped() throws Exception {
        sendReferral("");
        sendReferral(null);
        // None of these holds a share id in the share-link form. They are a plain query string, a
        // link on the same host with another parameter, and a non-http URI.
        sendReferral("utm_source=google-play&utm_medium=organic");
        sendReferral("https://play.example.com/game?other=1");
        sendReferral("mailto:someone@example.com");

        assertTrue(api.events.isEmpty());
    }
}
