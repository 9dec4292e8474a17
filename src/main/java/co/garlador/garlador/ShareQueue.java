/*
 * Puts all API traffic on one handler. Each public call posts a task that builds a JSON or file
 * body, runs request, parses the reply and passes the result to the registered listeners. Shares
 * listeners hear about created and queried shares, media listeners about failed uploads, and
 * behaviour listeners about loaded behaviours. request returns null for every kind of failure, and
 * each task treats null as nothing to report. The listener lists are copy-on-write, so listeners
 * can be added from other threads while a task is iterating over them.
 */
package co.garlador.garlador;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.safedk.android.internal.partials.GarladorFilesBridge;
import com.safedk.android.internal.partials.GarladorNetworkBridge;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Talks JSON over HTTP to the API, on its own thread. A request is skipped while offline; a
 * failed one leaves its share unsynced, or its media in the retry folder, for the next start.
 */
class ShareQueue {
    private final Context context;
    private final String apiUrl;
    private final JsonSerializer jsonSerializer;
    /**
     * Every task below is posted here, so requests run one after another on this handler's thread.
     */
    final Handler handler = DeepLinkValidator.createHandler("ShareQueue");

    private final List<SharesListener> sharesListeners = new CopyOnWriteArrayList<>();
    private final List<MediaListener> mediaListeners = new CopyOnWriteArrayList<>();
    private final List<BehaviorListener> behaviorListeners = new CopyOnWriteArrayList<>();

    ShareQueue(Context context, String apiUrl, JsonSerializer jsonSerializer) {
        this.context = context;
        this.apiUrl = apiUrl;
        this.jsonSerializer = jsonSerializer;
    }

    void addListener(SharesListener listener) {
        sharesListeners.add(listener);
    }

    void addListener(MediaListener listener) {
        mediaListeners.add(listener);
    }

    void addListener(BehaviorListener listener) {
        behaviorListeners.add(listener);
    }

    void enqueue(final Share share) {
        handler.post(() -> {
            // The server's copy of the share is reported as a one-item update; on any failure
            // nothing is reported and the local share stays unsynced.
            Share synced = parse(request("POST", "/shares", json(share), "application/json"), Share.class);
            if (synced != null) {
                for (SharesListener listener : sharesListeners) {
                    listener.onSharesUpdated(Collections.singletonList(synced));
                }
            }
        });
    }

    void process(final List<Share> shares, final SharesListener callback) {
        handler.post(() -> {
            // The whole local list goes up in one query, and the reply holds the shares the server
            // knows.
            Share[] known = parse(request("POST", "/shares/query", json(shares), "application/json"), Share[].class);
            if (known == null) {
                return;
            }
            List<Share> list = Arrays.asList(known);
            for (SharesListener listener : sharesListeners) {
                listener.onShareListReady(list);
            }
            // The caller's own callback runs after the registered listeners, and only when the
            // reply parsed.
            callback.onShareListReady(list);
        });
    }

    /**
     * An upload that fails goes to the MediaListeners; a retried file that uploads is deleted.
     */
    void enqueueMedia(final Context context, final MediaType type, final File file, final Share share) {
        handler.post(() -> {
            // The share id and the type's string form go in the query string, e.g. share id abc
            // gives /media?share=abc&type= followed by the type.
            String path = "/media?share=" + share.getId() + "&type=" + type;
            // Null covers being offline, an unreadable file, a non-2xx reply and an IO error; in
            // each case the listeners get the file back so it can be kept for a retry.
            if (request("POST", path, readFile(file), "application/octet-stream") == null) {
                for (MediaListener listener : mediaListeners) {
                    listener.onMediaReady(file, share);
                }
            } else if (file.getParentFile().equals(DeepLinkValidator.getMediaDirectory(context))) {
                GarladorFilesBridge.fileDelete(file);
            }
        });
    }

    void loadBehaviors() {
        handler.post(() -> {
            // A GET with no body; the null content type lets request skip its missing-body check.
            ShareBehavior[] behaviors = parse(request("GET", "/behaviors", null, null), ShareBehavior[].class);
            if (behaviors != null) {
                for (BehaviorListener listener : behaviorListeners) {
                    listener.onShareBehaviorsLoaded(Arrays.asList(behaviors));
                }
            }
        });
    }

    void send(final String method, final String path, final Object body) {
        // The reply is dropped and nobody is told whether the request succeeded.
        handler.post(() -> request(method, path, json(body), "application/json"));
    }

    private byte[] json(Object value) {
        return jsonSerializer.toJson(value).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * A null reply and malformed JSON both come back as null, and the malformed case is logged.
     */
    private <T> T parse(String reply, Class<T> type) {
        if (reply == null) {
            return null;
        }
        try {
            return jsonSerializer.fromJson(reply, type);
        } catch (JsonException e) {
            Log.warn(e);
            return null;
        }
    }

    /**
     * Null on a read failure, which makes request return null before it connects.
     */
    private static byte[] readFile(File file) {
        try (InputStream in = GarladorFilesBridge.fileInputStreamCtor(file)) {
            return readAll(in);
        } catch (IOException e) {
            Log.warn(e);
            return null;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DeepLinkValidator.copy(in, out);
        return out.toByteArray();
    }

    /**
     * No active network info counts as offline.
     */
    private boolean isOnline() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = GarladorNetworkBridge.connectivityManagerGetActiveNetworkInfo(manager);
        return info != null && GarladorNetworkBridge.networkInfoIsConnected(info);
    }

    /**
     * The reply's text, or null when offline, on a failure or on an unreadable file.
     */
    private String request(String method, String path, byte[] body, String contentType) {
        if (!isOnline()) {
            Log.trace("Offline, skipping %s %s", method, path);
            return null;
        }
        // A body was expected but could not be produced, e.g. readFile failed, so nothing is sent.
        if (contentType != null && body == null) {
            return null;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(apiUrl + path).openConnection();
            connection.setRequestMethod(method);
            // 10000 ms each for connecting and for reading.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            // Integer division keeps only the status class: 200 and 204 give 2 and pass, while 404
            // gives 4 and fails.
            if (connection.getResponseCode() / 100 != 2) {
                Log.warnFormat("%s %s failed with HTTP %d", method, path, connection.getResponseCode());
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                // Decoded as UTF-8, the same charset json uses for request bodies.
                return new String(readAll(in), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            Log.warnFormat("%s %s failed: %s", method, path, e);
            return null;
        }
    }
}
