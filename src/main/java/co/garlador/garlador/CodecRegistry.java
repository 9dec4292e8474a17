/*
 * Keeps one registry per process in a static field and hands out the parts the rest of the SDK
 * shares: serializer, ids, session, codec, preferences, recording store, share queue, event logger
 * and target provider. getInstance(Context) must run before the no-argument form, which throws
 * otherwise.
 */
package co.garlador.garlador;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * The SDK's one registry: makes its parts once, from the application context, and hands them out.
 * The API's base URL is the app's manifest meta-data co.garlador.garlador.API_URL.
 */
class CodecRegistry {
    private static final String API_URL_KEY = "co.garlador.garlador.API_URL";
    private static final String DEFAULT_API_URL = "https://api.garlador.co";

    /**
     * This field is written only under the class lock inside getInstance(Context).
     */
    static CodecRegistry instance;

    private final Context context;
    private final JsonSerializer jsonSerializer = new JsonSerializer();
    private final IdProvider idProvider = new IdProvider();
    private final SessionInfo sessionInfo = new SessionInfo();
    private final ImageCodec codec = new ImageCodec();
    private final SharedPreferences preferences;
    private final RecordingStore recordingStore;
    private final ShareQueue shareQueue;
    private final EventLogger eventLogger;
    private final TargetProvider targetProvider;
    private SharingManager implementation;

    /**
     * The share queue must exist before the event logger and the target provider, since both take
     * it.
     */
    private CodecRegistry(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("garlador", Context.MODE_PRIVATE);
        recordingStore = new RecordingStore(context);
        Bundle metaData = context.getApplicationInfo().metaData;
        // A missing meta-data bundle or a missing key falls back to DEFAULT_API_URL.
        String apiUrl = metaData == null ? null : metaData.getString(API_URL_KEY);
        shareQueue = new ShareQueue(context, apiUrl == null ? DEFAULT_API_URL : apiUrl, jsonSerializer);
        eventLogger = new EventLogger(shareQueue);
        targetProvider = new TargetProvider(context, preferences, shareQueue);
    }

    static synchronized CodecRegistry getInstance(Context context) {
        if (instance == null) {
            // The application context is stored, not the caller's, because the static instance
            // outlives any Activity passed in.
            instance = new CodecRegistry(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Lets code without a Context reach the registry, once the Context form has made it.
     */
    static synchronized CodecRegistry getInstance() {
        if (instance == null) {
            throw new IllegalStateException("CodecRegistry.getInstance(Context) was not called yet");
        }
        return instance;
    }

    JsonSerializer getJsonSerializer() {
        return jsonSerializer;
    }

    IdProvider getIdProvider() {
        return idProvider;
    }

    RecordingStore getRecordingStore() {
        return recordingStore;
    }

    ShareQueue getShareQueue() {
        return shareQueue;
    }

    SessionInfo getSessionInfo() {
        return sessionInfo;
    }

    EventLogger getEventLogger() {
        return eventLogger;
    }

    SharedPreferences getPreferences() {
        return preferences;
    }

    TargetProvider getTargetProvider() {
        return targetProvider;
    }

    ImageCodec getCodec() {
        return codec;
    }

    /**
     * Returns the same codec object as getCodec.
     */
    ImageCodec getFrameDecoder() {
        return codec;
    }

    /**
     * Synchronized so concurrent first calls still make only one SharingManager.
     */
    synchronized SharingManager getImplementation() {
        if (implementation == null) {
            implementation = new SharingManager(context);
        }
        return implementation;
    }
}
