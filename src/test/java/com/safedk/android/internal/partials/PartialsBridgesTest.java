/*
 * Robolectric tests that run each Garlador bridge method twice: once with every permission on,
 * where the call must go through, and once with one permission switched off, where it must refuse
 * or return a fallback value. DexBridge.isEnabled reads "safedk.<sdk>.<permission>", so setting a
 * "safedk.co.garlador.<permission>" key to "false" removes only that one permission.
 */
package com.safedk.android.internal.partials;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.MediaStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PartialsBridgesTest {
    /**
     * System properties are shared by the whole JVM and outlive a test, so a "false" left behind
     * would keep files, network or camera off in later tests.
     */
    @After
    public void tearDown() {
        System.clearProperty("safedk.co.garlador.files");
        System.clearProperty("safedk.co.garlador.network");
        System.clearProperty("safedk.co.garlador.camera");
    }

    @Test
    public void filesBridgeDoesTheCallOnlyWhilePermitted() throws Exception {
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "bridge");
        File file = new File(folder, "a.bin");
        // The folder and file are created through the bridge while files are permitted, so the
        // refusals below are checked against data that really exists.
        assertTrue(GarladorFilesBridge.fileMkdirs(folder));
        try (FileOutputStream out = GarladorFilesBridge.fileOutputStreamCtor(file)) {
            GarladorFilesBridge.fileOutputStreamWrite(out, new byte[] {1, 2, 3}, 0, 3);
        }
        assertEquals(3, GarladorFilesBridge.fileLength(file));
        assertEquals("a.bin", GarladorFilesBridge.fileGetName(file));

        System.setProperty("safedk.co.garlador.files", "false");
        try {
            GarladorFilesBridge.fileInputStreamCtor(file);
            fail();
        } catch (FileNotFoundException expected) {
        }
        // With files off, each query returns an empty value (false, 0, "" or an empty array)
        // instead of what is on disk. The plain File.exists() call at the end proves the refused
        // delete left the file in place.
        assertFalse(GarladorFilesBridge.fileExists(file));
        assertEquals(0, GarladorFilesBridge.fileLength(file));
        assertEquals("", GarladorFilesBridge.fileGetPath(file));
        assertArrayEquals(new File[0], GarladorFilesBridge.fileListFiles(folder));
        assertFalse(GarladorFilesBridge.fileDelete(file));
        assertTrue(file.exists());
    }

    @Test
    public void networkBridgeRefusesWhileNotPermitted() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The test expects Robolectric's default network to report connected, so the later null
        // and false results come only from the permission being off.
        assertTrue(GarladorNetworkBridge.networkInfoIsConnected(
                GarladorNetworkBridge.connectivityManagerGetActiveNetworkInfo(manager)));
        assertNotNull(GarladorNetworkBridge.getByName("127.0.0.1"));

        System.setProperty("safedk.co.garlador.network", "false");
        assertNull(GarladorNetworkBridge.connectivityManagerGetActiveNetworkInfo(manager));
        assertFalse(GarladorNetworkBridge.networkInfoIsConnected(null));
        try {
            GarladorNetworkBridge.getByName("127.0.0.1");
            fail();
        } catch (UnknownHostException expected) {
        }
        // Creating the socket is still allowed and only connecting is refused. Checking the
        // message separates the bridge's refusal from an ordinary failure to reach port 9 within
        // 100 ms.
        try (Socket socket = GarladorNetworkBridge.socketCtor(java.net.Proxy.NO_PROXY)) {
            GarladorNetworkBridge.socketConnect(socket, new InetSocketAddress("127.0.0.1", 9), 100);
            fail();
        } catch (IOException expected) {
            assertEquals("Network access denied.", expected.getMessage());
        }
    }

    @Test
    public void threadBridgeStartsTheThread() throws Exception {
        CountDownLatch ran = new CountDownLatch(1);
        // The latch reaches zero only if the given thread was really started. Otherwise await
        // returns false after 5 seconds.
        GarladorThreadBridge.threadStart(new Thread(ran::countDown));
        assertTrue(ran.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void cameraBridgeSkipsOnlyCameraActionsWhileNotPermitted() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Intent send = new Intent(Intent.ACTION_SEND);
        GarladorCameraBridge.activityStartActivityForResult(activity, camera, 1);
        // getNextStartedActivity removes the intent it returns, so the null check further down
        // sees only intents started after this one.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).getNextStartedActivity().getAction());

        System.setProperty("safedk.co.garlador.camera", "false");
        GarladorCameraBridge.activityStartActivity(activity, camera);
        // With camera off, the image-capture intent is dropped, but the send intent on the next
        // lines is still started, so only camera actions are filtered.
        assertNull(shadowOf(activity).getNextStartedActivity());
        GarladorCameraBridge.activityStartActivity(activity, send);
        assertEquals(Intent.ACTION_SEND, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
