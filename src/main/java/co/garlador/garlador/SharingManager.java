/*
 * Builds Android share flows for a recording plus a link, and keeps a local record of shares.
 * startShare throttles calls, merges the share config and posts the work to a dedicated handler.
 * There buildShareIntent creates a Share, encodes or substitutes media, queues and saves it, and
 * wraps a chooser of targeted send intents in an intent for ShareActivity. Shares persist as a set
 * of JSON strings in shared preferences; every change reads the whole set and rewrites it. The
 * share queue calls back into the listener methods to mark shares synced, store finished media
 * files and swap the target behavior maps, which chooseBehaviors reads under the same lock.
 */
package co.garlador.garlador;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;

import com.safedk.android.internal.partials.GarladorFilesBridge;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CyclicBarrier;

/**
 * Three of its four listener roles are registered with the share queue in the constructor. The
 * ShareListener methods log channel selections and share results as events.
 */
class SharingManager implements ShareListener, MediaListener, SharesListener, BehaviorListener {
    private static final String SHARES_PREF_KEY = "garlador-shares";
    /**
     * Five minutes, 300,000 ms, must pass between target provider refreshes in refreshIfStale.
     */
    private static final long REFRESH_INTERVAL_MS = 5 * 60 * 1000;
    /**
     * Window in which a second startShare is rejected while one is still marked in progress. It is
     * static, so the window applies across every instance.
     */
    private static long shareThrottleMs = 2000;

    private final Context context;
    private final JsonSerializer jsonSerializer;
    private final RecordingStore recordingStore;
    private final SharedPreferences prefs;
    /**
     * Guards the four behavior maps, so chooseBehaviors never reads a set that
     * onShareBehaviorsLoaded has only partly replaced.
     */
    private final Object behaviorsLock = new Object();

    final Handler shareHandler;
    final ShareQueue shareQueue;
    final SessionInfo sessionInfo;
    final EventLogger eventLogger;
    final IdProvider idProvider;

    /**
     * Clock.now() value of the last target refresh; it stays 0 until refreshIfStale first
     * refreshes.
     */
    private long lastRefreshMs = 0;
    /**
     * Base config that per-call configs are merged onto. It is volatile so a replacement made on
     * another thread is seen by later reads, and it is never null because setShareConfig
     * substitutes a default.
     */
    private volatile ShareConfig shareConfig = new ShareConfig();
    /**
     * Channel picked in the chooser, held until onShareResult logs it and clears it.
     */
    private String pendingChannel;

    /**
     * Target behaviors per strategy and media kind, as last loaded by onShareBehaviorsLoaded. Null
     * or empty means the built-in defaults are used.
     */
    @Nullable private Map<String, Integer> mediaImageBehaviors;
    @Nullable private Map<String, Integer> mediaGifBehaviors;
    @Nullable private Map<String, Integer> linkImageBehaviors;
    @Nullable private Map<String, Integer> linkGifBehaviors;

    private TargetProvider targetProvider;

    /**
     * Static, so the throttle covers every instance. startShare sets it, and only
     * clearShareInProgress resets it.
     */
    private static boolean shareInProgress = false;
    /**
     * elapsedRealtime of the last start that passed the throttle.
     */
    private static long lastShareStartMs = 0L;

    public SharingManager(Context context) {
        this.context = context;

        // Every collaborator comes from the CodecRegistry singleton, so all instances work with
        // the same queue, store and preferences.
        CodecRegistry codecRegistry = CodecRegistry.getInstance();
        jsonSerializer = codecRegistry.getJsonSerializer();
        idProvider = codecRegistry.getIdProvider();
        recordingStore = codecRegistry.getRecordingStore();
        shareQueue = codecRegistry.getShareQueue();
        sessionInfo = codecRegistry.getSessionInfo();
        // Each cast registers this object in one listener role; the behavior role is added once
        // the remaining collaborators are fetched.
        shareQueue.addListener((SharesListener) this);
        shareQueue.addListener((MediaListener) this);
        eventLogger = codecRegistry.getEventLogger();
        prefs = CodecRegistry.getInstance().getPreferences();
        // Work passed to post() and the deferred startup task both run through this handler,
        // created under the name ShareThread.
        shareHandler = DeepLinkValidator.createHandler("ShareThread");
        targetProvider = codecRegistry.getTargetProvider();
        shareQueue.addListener((BehaviorListener) this);

        // Deferred startup work runs on the share handler two seconds after construction.
        shareHandler.postDelayed(new ConstructorTask(this), 2000);
    }

    void setShareConfig(@Nullable ShareConfig shareConfig) {
        // Null resets to a fresh default config, which keeps getShareConfig non-null.
        if (shareConfig == null) {
            this.shareConfig = new ShareConfig();
        } else {
            this.shareConfig = shareConfig;
        }
    }

    @NonNull
    ShareConfig getShareConfig() {
        return shareConfig;
    }

    @Nullable
    String getPendingChannel() {
        return pendingChannel;
    }

    void setPendingChannel(@Nullable String channel) {
        pendingChannel = channel;
    }

    void post(Runnable runnable) {
        shareHandler.post(runnable);
    }

    public void startShare(
            @NonNull final Activity activity,
            @Nullable final ShareConfig shareConfig,
            @NonNull final Uri sourceUri,
            @Nullable final String[] targets,
            @Nullable final Bundle activityExtras
    ) {
        // Example: a share accepted at t=10,000 ms blocks a call at 11,500, since 1,500 is below
        // 2,000. A call at 12,100 proceeds even if the flag is still set, so a stuck flag can
        // block starts for no longer than the window.
        synchronized (SharingManager.class) {
            long t = SystemClock.elapsedRealtime();
            if (shareInProgress && (t - lastShareStartMs < shareThrottleMs)) {
                Log.warn("Share already in progress, aborting");
                return;
            }
            // The flag is set before any work is posted, so a second tap inside the window is
            // dropped before the first share intent even exists.
            shareInProgress = true;
            lastShareStartMs = t;
        }
        final long t0 = System.nanoTime();
        // Stores the start time in a static field of ShareActivity; nanoTime values can only be
        // compared as differences within the same process.
        ShareActivity.fullShareNanos = t0;
        // Per-call settings are combined with the base config here, on the caller's thread, before
        // the work is posted.
        final ImmutableShareConfig mergedConfig = this.shareConfig.merge(shareConfig);
        Log.trace("strategy", mergedConfig.getStrategy());
        Log.trace("baseUrl", sourceUri.getHost() + sourceUri.getPath());
        Locale locale = Locale.getDefault();
        Log.trace("locale_country", locale.getCountry());
        Log.trace("locale_language", locale.getLanguage());
        // Locale.getScript exists only from API 21 on.
        if (Build.VERSION.SDK_INT >= 21) {
            Log.trace("locale_script", locale.getScript());
        }
        // The rest of the work, including building the share intent, continues on the share
        // handler.
        post(new ShareStartTask(this, t0, mergedConfig, sourceUri, targets, activityExtras, activity));
    }

    /**
     * Lets the next startShare proceed at once instead of waiting out the throttle window.
     */
    static void clearShareInProgress() {
        synchronized (SharingManager.class) {
            shareInProgress = false;
        }
    }

    @NonNull
    Intent buildShareIntent(
            @NonNull ImmutableShareConfig shareConfig,
            @NonNull Uri sourceUri,
            @Nullable String[] targets,
            @Nullable Bundle activityExtras
    ) {
        // Each share gets a fresh id. The same id goes into the saved record, the chooser's
        // selection broadcast and the returned intent.
        Share share = shareConfig.createShare(idProvider.getId());
        share.setSourceUri(sourceUri);

        RecordingConfig recordingConfig = new RecordingConfig().id(shareConfig.getRecordingId());
        // The recording is looked up by the recording id the merged config names.
        RecordingResult recording = recordingStore.getRecording(recordingConfig);

        if (recording.getMediaPath() == null) {
            recording.setMediaPath(null);
        }
        share.setMediaPath(recording.getMediaPath());

        Uri shareUri = buildShareUri(sourceUri, share);

        File fallback = null;
        // hasUrl is true unless the share URL equals the bare path "/", and it is only traced.
        boolean hasUrl = !Uri.parse("/").equals(share.getUrl());
        Log.trace("hasUrl", hasUrl);
        Log.trace("media", "no-source");
        // Video goes through the single encoder with no barrier. Other media runs every encoder
        // from getEncoders in turn, each handed the same barrier.
        if (recording.hasMedia()) {
            if (recording.isVideo()) {
                encodeWith(ShareEncoder.getSingleEncoder(), recording, shareConfig, share, null);
            } else {
                List<ShareEncoder> encoders = ShareEncoder.getEncoders(context);
                // A barrier with one party per encoder is made only for two or more encoders, so
                // three encoders give a three-party barrier. With one encoder, null is passed.
                CyclicBarrier barrier = encoders.size() > 1 ? new CyclicBarrier(encoders.size()) : null;
                for (ShareEncoder shareEncoder : encoders) {
                    encodeWith(shareEncoder, recording, shareConfig, share, barrier);
                }
            }
            Log.trace("media", "encode");
        } else {
            // Without media the share's media is cleared and a fallback image file is prepared. A
            // resource id takes precedence over an asset path, and a resource id of 0 means none;
            // with neither, fallback stays null.
            share.clearMedia();
            if (shareConfig.getFallbackImage() != 0) {
                fallback = DeepLinkValidator.resourceToFile(context, shareConfig.getFallbackImage());
                Log.trace("fallback", "bitmap");
            } else if (shareConfig.getFallbackImageAsset() != null) {
                fallback = DeepLinkValidator.assetToFile(context, shareConfig.getFallbackImageAsset());
                Log.trace("fallback", "path");
            }
        }

        // The share is queued and persisted before any chooser exists.
        shareQueue.enqueue(share);
        saveShare(share);

        String shareUriString = shareUri.toString();

        String message = shareConfig.getMessage();
        // The plain text puts the link on a new line after the message; the HTML form turns the
        // URL into a link.
        String joinedMessage = joinMessage(message, shareUriString);
        String htmlMessage = buildHtmlMessage(message, shareUriString);
        Intent shareIntent = createChooserIntent(
                recording, joinedMessage, htmlMessage,
                share.getId(), shareConfig, fallback, targets, activityExtras);

        // The chooser is not launched here. It travels inside an intent for ShareActivity together
        // with the share id.
        Intent intent = new Intent(this.context, ShareActivity.class);
        intent.putExtra("EXTRA_SHARE_INTENT", shareIntent);
        intent.putExtra("EXTRA_SHARE_ID", share.getId());
        return intent;
    }

    void shareToMessenger(
            @NonNull Activity activity,
            @Nullable final ShareConfig shareConfig,
            @NonNull final Uri sourceUri
    ) {
        // Passes the static package-name fragments so only matching apps appear in the chooser.
        // buildTargetedIntents also compares this exact array to name the channel in its trace.
        startShare(activity, shareConfig, sourceUri, messengerTargets, null);
    }

    void shareToTwitter(
            @NonNull Activity activity,
            @Nullable final ShareConfig shareConfig,
            @NonNull final Uri sourceUri
    ) {
        startShare(activity, shareConfig, sourceUri, twitterTargets, null);
    }

    void shareToMessages(
            @NonNull Activity activity,
            @Nullable final ShareConfig shareConfig,
            @NonNull final Uri sourceUri
    ) {
        startShare(activity, shareConfig, sourceUri, messagesTargets, null);
    }

    void shareToEmail(
            @NonNull Activity activity,
            @Nullable final ShareConfig shareConfig,
            @NonNull final Uri sourceUri
    ) {
        startShare(activity, shareConfig, sourceUri, emailTargets, null);
    }

    /**
     * Only the host and path of the source reach the share; its scheme, query and fragment are
     * dropped.
     */
    private Uri buildShareUri(@NonNull Uri sourceUri, @NonNull Share share) {
        String path = sourceUri.getPath(), host = sourceUri.getHost();
        return share.buildUri(host, path);
    }

    private Intent createChooserIntent(
            @NonNull RecordingResult recording, @NonNull String message, @NonNull String htmlMessage,
            @NonNull String shareId,
            @NonNull ImmutableShareConfig shareConfig, @Nullable File fallback,
            @Nullable String[] targets, @Nullable Bundle activityExtras)
    {
        // Returns a chooser whose main intent and initial intents come from buildTargetedIntents,
        // or a plain one-stream chooser when no target matched.
        final long t0 = System.nanoTime();
        List<LabeledIntent> intents = buildTargetedIntents(
                recording, message, htmlMessage, fallback, targets, activityExtras, shareConfig.getStrategy()
        );
        // No app matched, so a plain system chooser is built for one stream: the fallback file if
        // there is one, otherwise the recording's image file.
        if (intents.isEmpty()) {
            Log.trace("Unable to create Garlador chooser intent (no intents found to handle media), "
                    + "defaulting to standard system chooser intent for GIFs only.");
            Uri fallbackUri;
            if (fallback != null) {
                fallbackUri = toContentUri(fallback);
            } else {
                String recordingId = recording.getRecordingId(), existing = recording.getMediaPath();
                File gif = MediaType.IMAGE.getFile(context, recordingId, existing);
                fallbackUri = toContentUri(gif);
            }
            Intent intent = populateIntent(new Intent(), fallbackUri, message, htmlMessage, null, null);
            return Intent.createChooser(intent, shareConfig.getModalTitle());
        }
        // The loop makes the last intent the main one and the others initial entries. For intents
        // a, b, c the extras are a and b and the main intent is c. With one intent the array is
        // empty and that intent is the main one.
        LabeledIntent[] extraIntents = new LabeledIntent[intents.size() - 1];
        LabeledIntent mainIntent = null;
        int i = 0;
        for (LabeledIntent intent : intents) {
            mainIntent = intent;
            if (i < extraIntents.length) {
                extraIntents[i++] = intent;
            } else {
                break;
            }
        }
        Log.traceCount("activityCount", intents.size());
        Intent intent;
        // Before Android 5.1 createChooser has no IntentSender overload, so the selection
        // broadcast is only set up from LOLLIPOP_MR1 on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            intent = Intent.createChooser(mainIntent, shareConfig.getModalTitle());
        } else {
            // The broadcast carries the share id and the main intent so the receiver can tell
            // which share a selection belongs to. The pending intent is updated with this share's
            // extras, kept mutable so the chooser can add the picked component, and aimed at this
            // app, as newer platforms require of a mutable one.
            Intent receiverIntent = new Intent("co.garlador.garlador.IntentSelectedReceiver.ACTION_SHARE_SELECTED");
            receiverIntent.setPackage(context.getPackageName());
            receiverIntent.putExtra("EXTRA_SHARE_ID", shareId);
            receiverIntent.putExtra("co.garlador.garlador.SharingManager.ORIGINAL_INTENT", mainIntent);
            // Every share uses request code 0 and the same action, so only the extras of the most
            // recent share are live at any time.
            PendingIntent selectedIntent =
                    PendingIntent.getBroadcast(context, 0, receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT
                            | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));

            IntentSender sender = selectedIntent.getIntentSender();
            intent = Intent.createChooser(mainIntent, shareConfig.getModalTitle(), sender);
        }
        // The other targeted intents appear next to the main one as initial chooser entries.
        intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
        Log.trace("getChooserIntent", t0);
        return intent;
    }


    //region Channel Filters

    private static final String[] messengerTargets;
    private static final String[] emailTargets;
    private static final String[] messagesTargets;
    private static final String[] twitterTargets;
    static {
        // Entries are fragments matched anywhere within a package name, not full package names.
        messengerTargets = new String[] { "facebook.orca", "facebook.mlite" };
        emailTargets = new String[] { "email", "mail", "gm", "outlook", "k9" };
        messagesTargets = new String[] { "messaging", "mms", "sms", "conversations" };
        twitterTargets = new String[] { "twitter" };
    }

    //endregion

    private List<LabeledIntent> buildTargetedIntents(
            @NonNull RecordingResult recording,
            @NonNull final String message,
            @NonNull final String htmlMessage,
            @Nullable final File fallback,
            @Nullable final String[] channels,
            @Nullable final Bundle activityExtras,
            @NonNull SharingStrategy sharingStrategy)
    {
        // The chosen behavior map and whether GIF is usable are handed to the target provider,
        // which returns the candidate targets.
        Map<String, Integer> behaviors = chooseBehaviors(sharingStrategy, recording);
        boolean hasGif = recording.isGif() && MediaType.GIF.isSupported(context);
        List<ShareTarget> shareTargets = targetProvider.getTargets(hasGif, behaviors);
        List<LabeledIntent> intents = new ArrayList<>(shareTargets.size());
        String recordingId = recording.getRecordingId();
        String existing = recording.getMediaPath();
        // Content URIs for every media kind are resolved once, before the loop. GIF is resolved
        // only when the platform supports it; otherwise its URI stays null.
        File video = MediaType.VIDEO.getFile(context, recordingId, existing);
        Uri uriVideo = toContentUri(video);
        File image = MediaType.IMAGE.getFile(context, recordingId, existing);
        Uri uriImage = toContentUri(image);
        File gif = MediaType.GIF.isSupported(context) ?
                MediaType.GIF.getFile(context, recordingId, existing) : null;
        Uri uriGif = toContentUri(gif);
        Uri fallbackUri = toContentUri(fallback);

        for (ShareTarget shareTarget: shareTargets) {
            String packageName = shareTarget.getPackageName();

            // A null channel list accepts every target.
            if (!matchesTargets(channels, packageName)) {
                continue;
            }

            int flags = shareTarget.getFlags();
            // Each target's flags decide which stream, if any, its intent carries.
            Uri uri = pickUri(flags, fallbackUri, recording, uriVideo, uriImage, uriGif);
            Intent intent = populateIntent(new Intent(), uri, message, htmlMessage, activityExtras, packageName);
            ComponentName cn = new ComponentName(packageName, shareTarget.getActivityName());
            intent.setComponent(cn);
            // Flag 1: the target activity has to be started in a new task
            if ((flags & 1) != 0) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            // The target's package is given as the label source, with label and icon resources
            // taken from the target.
            intents.add(new LabeledIntent(intent, cn.getPackageName(), shareTarget.getLabelRes(), shareTarget.getIconRes()));
        }

        // A channel list that matched nothing falls back to one unfiltered pass. That recursive
        // call has null channels, so it cannot recurse again.
        if (channels != null) {
            if (intents.isEmpty()) {
                Log.trace("Unable to get targeted intents, defaulting to regular share");
                return buildTargetedIntents(
                        recording, message, htmlMessage, fallback, null, activityExtras, sharingStrategy);
            } else if (channels == emailTargets) {
                Log.trace("targetChannel", "mail");
            } else if (channels == messagesTargets) {
                Log.trace("targetChannel", "messages");
            } else if (channels == messengerTargets) {
                Log.trace("targetChannel", "messenger");
            } else if (channels == twitterTargets) {
                Log.trace("targetChannel", "twitter");
            }
        }
        return intents;
    }

    @NonNull
    private Map<String, Integer> chooseBehaviors(
            @NonNull SharingStrategy sharingStrategy, @NonNull RecordingResult recording) {
        // GIF behaviors apply only when the recording is a GIF and the device supports GIF.
        boolean isGif = recording.isGif() && MediaType.GIF.isSupported(context);
        // Reads under the lock that onShareBehaviorsLoaded takes to swap all four maps.
        synchronized (behaviorsLock) {
            // SharingStrategy.LINK picks the link maps; every other strategy picks the media maps.
            if (sharingStrategy == SharingStrategy.LINK) {
                if (isGif) {
                    Log.trace("behavior", "link-gif");
                    return linkGifBehaviors();
                } else {
                    Log.trace("behavior", "link-image");
                    return linkImageBehaviors();
                }
            } else {
                if (isGif) {
                    Log.trace("behavior", "media-gif");
                    return mediaGifBehaviors();
                } else {
                    Log.trace("behavior", "media-image");
                    return mediaImageBehaviors();
                }
            }
        }
    }

    @NonNull
    private Map<String, Integer> linkGifBehaviors() {
        return behaviorOrDefault(linkGifBehaviors, DefaultBehaviors.LINK_GIF);
    }

    @NonNull
    private Map<String, Integer> linkImageBehaviors() {
        return behaviorOrDefault(linkImageBehaviors, DefaultBehaviors.LINK_IMAGE);
    }

    @NonNull
    private Map<String, Integer> mediaGifBehaviors() {
        return behaviorOrDefault(mediaGifBehaviors, DefaultBehaviors.MEDIA_GIF);
    }

    @NonNull
    private Map<String, Integer> mediaImageBehaviors() {
        return behaviorOrDefault(mediaImageBehaviors, DefaultBehaviors.MEDIA_IMAGE);
    }

    @NonNull
    private Map<String, Integer> behaviorOrDefault(@Nullable Map<String, Integer> behaviors,
                                                   @NonNull Map<String, Integer> defaultBehaviors) {
        // A null map and an empty map both fall back to the defaults.
        if (behaviors == null || behaviors.isEmpty()) {
            return defaultBehaviors;
        }
        return behaviors;
    }

    private static boolean matchesTargets(
            @Nullable String[] targets, @NonNull String packageName) {
        if (targets == null) {
            return true;
        }
        for (String target: targets) {
            // Substring match: "gm" accepts "com.google.android.gm" and any other package name
            // containing those two letters.
            if (packageName.contains(target)) {
                return true;
            }
        }
        return false;
    }

    // Flag 2 disables media, flag 4 accepts the fallback, video or image, flag 8 accepts a GIF
    private static Uri pickUri(
            int flags, @Nullable Uri fallbackUri, @NonNull RecordingResult recording, @Nullable Uri uriVideo,
            @Nullable Uri uriImage, @Nullable Uri uriGif) {
        Uri uri = null;
        boolean hasMedia = recording.hasMedia();
        // Order matters: a fallback wins whenever the target sets flag 4. Examples with an image
        // recording, no fallback and both image and GIF URIs: flags 8 give the GIF, flags 12 give
        // the image, and flags 2 give null, so that intent goes out as text/plain.
        if (fallbackUri != null && (flags & 4) != 0) {
            uri = fallbackUri;
        } else if (hasMedia && (flags & 2) == 0) {
            if (recording.isVideo() && (flags & 4) != 0) {
                uri = uriVideo;
            } else if (uriImage != null && (flags & 4) != 0) {
                uri = uriImage;
            } else if (uriGif != null && (flags & 8) != 0) {
                uri = uriGif;
            } else {
                // When no flag accepts a kind, the image URI is still used, and it may be null.
                uri = uriImage;
            }
        }
        // Without media, or with flag 2 set, and no accepted fallback, the result stays null.
        return uri;
    }

    @RequiresApi(18)
    private void encodeWith(
            @NonNull ShareEncoder shareEncoder, @NonNull RecordingResult recording, @NonNull ImmutableShareConfig shareConfig,
            @NonNull Share share, @Nullable CyclicBarrier barrier
    ) {
        shareEncoder.encode(context, recording, shareConfig, share, shareQueue, barrier);
    }

    @Nullable
    Uri toContentUri(@Nullable File file) {
        if (file == null) {
            return null;
        }
        String authority = getProviderAuthority();
        Uri uri = null;
        try {
            uri = GarladorFileProvider.getUriForFile(context, authority, file);
        } catch (NullPointerException npe) {
            Log.trace("Application is misconfigured, there's no file provider declared with the expected authority '%s'. " +
                    "If using Unity, make sure the AndroidManifest.xml is updated by clicking \"Save changes\" in the Garlador configuration.",
                    authority);
            Log.warn(npe);
        }
        return uri;
    }

    private static String joinMessage(String message, String url) {
        return message + "\n" + url;
    }

    private static String buildHtmlMessage(String message, String url) {
        return message + "<br /><a href=\"" + url + "\">" + url.replaceFirst("[a-z]+://", "") + "</a>";
    }

    private Intent populateIntent(
        @NonNull Intent intent, @Nullable Uri uri, String message, String htmlMessage,
            @Nullable Bundle activityExtras, @Nullable String packageName
    ) {
        // A null package name becomes the empty string, which is then used for the permission
        // grant and the YouTube check.
        String name = packageName == null ? "" : packageName;
        intent.setAction(Intent.ACTION_SEND);
        if (uri == null) {
            intent.setType("text/plain");
        } else {
            // The MIME type comes from the content resolver for the provider URI.
            intent.setType(context.getContentResolver().getType(uri));
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // Grant read access to the target package so it can open the Uri
            context.grantUriPermission(name, uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // YouTube gets the message as its subject and a keyword list as its text; every other app
        // gets the message as its text.
        if (name.equals("com.google.android.youtube")) {
            intent.putExtra(Intent.EXTRA_SUBJECT, message);
            intent.putExtra(Intent.EXTRA_TEXT,
                    "gaming, mobile, android, " +
                    DeepLinkValidator.getAppKeywords(context));
        } else {
            intent.putExtra(Intent.EXTRA_TEXT, message);
        }
        // The HTML version is attached whether or not a stream is present.
        intent.putExtra(Intent.EXTRA_HTML_TEXT, htmlMessage);
        if (activityExtras != null) {
            // Caller extras are added last, so they replace any extras of the same name set above.
            intent.putExtras(activityExtras);
        }
        return intent;
    }

    /**
     * This must equal the authority of the file provider declared in the manifest, for example
     * "com.example.game.garlador_file_provider".
     */
    private String getProviderAuthority() {
        return context.getPackageName() + ".garlador_file_provider";
    }

    void saveShare(@Nullable Share share) {
        if (share == null) {
            return;
        }
        upsertShare(share);
    }

    /**
     * Matches by share id, then either replaces the stored share in place or appends it, and
     * rewrites the whole set. Each call reads and writes every stored share.
     */
    private void upsertShare(Share share) {
        List<Share> shares = loadShares();
        boolean found = false;
        for (int i = 0; i < shares.size(); i++) {
            if (shares.get(i).getId().equals(share.getId())) {
                shares.set(i, share);
                found = true;
                break;
            }
        }
        if (!found) {
            shares.add(share);
        }
        storeShares(shares);
    }

    @NonNull
    private List<Share> loadShares() {
        // Shares are stored as a string set, so stored order is lost; the list is sorted with
        // Share's natural ordering after parsing. Entries that fail to parse or parse to null are
        // skipped, and because storeShares writes only loaded shares, they are dropped at the next
        // save.
        Set<String> sharesJson = prefs.getStringSet(SHARES_PREF_KEY, Collections.<String>emptySet());
        List<Share> shares = new ArrayList<>();
        for (String shareJson: sharesJson) {
            try {
                Share share = jsonSerializer.fromJson(shareJson, Share.class);
                if (share != null) {
                    shares.add(share);
                }
            } catch (JsonException e) {
                Log.trace("Local share JSON was malformed, skipping it (got %s)", e);
            }
        }
        Collections.sort(shares);
        return shares;
    }

    private void storeShares(@NonNull List<Share> shares) {
        // Identical JSON strings collapse into one entry of the set.
        Set<String> sharesPref = new HashSet<>();
        for (Share share: shares) {
            sharesPref.add(jsonSerializer.toJson(share));
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        prefs.edit().putStringSet(SHARES_PREF_KEY, sharesPref).apply();
    }

    /**
     * Returns the synced shares with a valid referral code that the filter accepts; a null filter
     * means DefaultShareFilter. The matches are returned at once and are also handed to the queue
     * with a ShareCallbackTask that holds the callback.
     */
    List<Share> queryShares(@Nullable Garlador.ShareCallback callback, @Nullable Garlador.ShareFilter filter) {
        List<Share> shares = loadShares();
        List<Share> matching = new ArrayList<>();
        if (filter == null) {
            filter = new DefaultShareFilter(this);
        }
        for (Share share: shares) {
            if (!share.isSynced() || !share.getReferralCode().isValid()) {
                continue;
            }
            try {
                if (!filter.accept(share)) {
                    continue;
                }
            } catch (RuntimeException e) {
                // A runtime exception from the caller's filter is wrapped in WrappedException and
                // ends the query.
                throw new WrappedException(e);
            }
            matching.add(share);
        }
        if (!matching.isEmpty()) {
            processShares(matching, callback);
        }
        return matching;
    }

    private void processShares(@NonNull List<Share> shares, @Nullable final Garlador.ShareCallback callback) {
        shareQueue.process(
                shares,
                new ShareCallbackTask(this, callback)
        );
    }

    void saveSharesAndNotify(
            @NonNull List<Share> shares,
            @Nullable final Garlador.ShareCallback callback
    ) {
        // Each share is upserted separately, so n shares mean n full reads and rewrites of the
        // stored set.
        for (Share share: shares) {
            upsertShare(share);
        }
        if (callback != null) {
            // The callback is reached through DeepLinkValidator.notifyCallback with the saved
            // list; a null callback means no notification.
            DeepLinkValidator.notifyCallback(callback, new ShareNotifyTask(this, callback, shares));
        }
    }

    /**
     * Keeps only the shares the filter rejects. The filter must be non-null because accept is
     * called on it directly, and an empty store stays empty.
     */
    void removeShares(Garlador.ShareFilter filter) {
        List<Share> shares = loadShares();
        List<Share> toStore = new ArrayList<>();
        for (Share share: shares) {
            if (!filter.accept(share)) {
                toStore.add(share);
            }
        }
        storeShares(toStore);
    }

    //region Listeners

    @Override
    public void onShareListReady(List<Share> shares) {
        finalizeShares(shares);
    }

    @Override
    public void onMediaReady(File fileInRetry, Share share) {
        storeMediaFile(fileInRetry, share);
    }

    @Override
    public void onSharesUpdated(List<Share> shares) {
        finalizeShares(shares);
    }

    @Override
    public void onShareBehaviorsLoaded(List<ShareBehavior> shareBehaviors) {
        // All four maps start null, so a type missing from this load reverts to its defaults. If a
        // type appears twice, the last entry wins.
        Map<String, Integer> linkGifBehaviors = null;
        Map<String, Integer> linkImageBehaviors = null;
        Map<String, Integer> mediaGifBehaviors = null;
        Map<String, Integer> mediaImageBehaviors = null;
        for (ShareBehavior shareBehavior : shareBehaviors) {
            // A null type marks an entry that failed to deserialize.
            if (shareBehavior.type == null) {
                Log.trace("Skipping share behaviors that failed to deserialize");
                continue;
            }
            switch (shareBehavior.type) {
            case LINK_GIF:
                linkGifBehaviors = shareBehavior.behaviors;
                break;
            case LINK_IMAGE:
                linkImageBehaviors = shareBehavior.behaviors;
                break;
            case MEDIA_GIF:
                mediaGifBehaviors = shareBehavior.behaviors;
                break;
            case MEDIA_IMAGE:
                mediaImageBehaviors = shareBehavior.behaviors;
                break;
            }
        }
        // The locals are filled first and assigned together under the lock, so readers see either
        // the complete old set or the complete new set.
        synchronized (behaviorsLock) {
            this.linkGifBehaviors = linkGifBehaviors;
            this.linkImageBehaviors = linkImageBehaviors;
            this.mediaGifBehaviors = mediaGifBehaviors;
            this.mediaImageBehaviors = mediaImageBehaviors;
        }
    }

    /**
     * Both share-list callbacks end here. Each share is marked synced and saved without a
     * callback, which makes it eligible for queryShares.
     */
    private void finalizeShares(List<Share> shares) {
        for (Share share : shares) {
            share.setSynced(true);
        }
        saveSharesAndNotify(shares, null);
    }

    //endregion

    void storeMediaFile(File fileInRetry, Share share) {
        // Moves a finished media file into the media directory under the share id, first trimming
        // older copies that carry the same file key.
        File mediaDirectory = DeepLinkValidator.getMediaDirectory(context);
        int maxCopies = 2;
        String fileKey = DeepLinkValidator.getFileKey(fileInRetry);

        // Remove old copies of this media file
        File[] results = GarladorFilesBridge.fileListFiles(mediaDirectory, new OldMediaFilter(this, fileKey));
        // A null listing skips the cleanup and goes straight to the rename.
        if (results == null) {
            Log.trace("Unable to delete existing media, none found");
        } else {
            List<File> mediaFiles = new ArrayList<>(Arrays.asList(results));
            mediaFiles = DeepLinkValidator.sortFiles(mediaFiles, true);
            // Deletion stops once fewer than two old copies remain, so at most one old copy sits
            // beside the new file. With three old copies, the first two in the order sortFiles
            // returns are deleted.
            while (mediaFiles.size() >= maxCopies) {
                File remove = mediaFiles.remove(0);
                if (!GarladorFilesBridge.fileDelete(remove)) {
                    Log.warnFormat("Failed to delete file: %s", remove.getAbsolutePath());
                }
            }
        }

        // The final name is the share id followed by the file key. A failed rename is only logged,
        // and the file stays at its old path.
        File finalDestination = new File(mediaDirectory.getAbsolutePath() + "/" + share.getId() + fileKey);
        if (!GarladorFilesBridge.fileRenameTo(fileInRetry, finalDestination)) {
            Log.warn("Unable to rename " + GarladorFilesBridge.fileGetPath(fileInRetry) + " to " + GarladorFilesBridge.fileGetPath(finalDestination));
        }
    }

    void retryPendingMedia() {
        File mediaDirectory = DeepLinkValidator.getMediaDirectory(context);
        // Requeues every media file in the media directory whose name ends in a known extension,
        // pairing it with the stored share whose id matches the name.
        File[] pendingMediaShared = GarladorFilesBridge.fileListFiles(mediaDirectory);
        if (pendingMediaShared == null) {
            Log.warn("Failed to get files in media retry directory");
            return;
        }
        for (File fileInRetry : pendingMediaShared) {
            MediaType kind = null;
            // The first MediaType, in declaration order, whose extension ends the name wins. Files
            // with no known extension are skipped.
            for (MediaType k : MediaType.values()) {
                if (GarladorFilesBridge.fileGetName(fileInRetry).endsWith(k.extension)) {
                    kind = k;
                    break;
                }
            }
            if (kind == null) {
                continue;
            }
            String fullname = GarladorFilesBridge.fileGetName(fileInRetry);
            // The file key is the name with the extension text removed; it is compared with share
            // ids.
            String fileKey = fullname.replace(kind.extension, "");

            // The stored shares are reloaded for each file.
            List<Share> shares = loadShares();
            Share share = null;
            for (Share s : shares) {
                if (s.getId().equals(fileKey)) {
                    share = s;
                    break;
                }
            }
            // With no matching share, a placeholder share is built whose referral code carries
            // only the file key, so the media can still be queued.
            if (share == null) {
                // Create a dummy share to hold the file key and nothing more
                share = new Share(null, null, new ReferralCode(null, fileKey));
            }

            shareQueue.enqueueMedia(context, kind, fileInRetry, share);
        }
    }

    /**
     * Requeues every stored share not yet marked synced.
     */
    void retryUnfinishedShares() {
        List<Share> shares = loadShares();
        for (Share share : shares) {
            if (!share.isSynced()) {
                shareQueue.enqueue(share);
            }
        }
    }

    void refreshIfStale() {
        // Example: a refresh at 1,000,000 ms blocks a call at 1,200,000, since 200,000 is below
        // 300,000. A call at 1,300,000 refreshes again.
        if (Clock.now() - lastRefreshMs < REFRESH_INTERVAL_MS) {
            return;
        }
        targetProvider.refresh();
        // The stamp is taken after refresh(), so if refresh throws, the next call tries again.
        lastRefreshMs = Clock.now();
    }

    @Override
    public void onShareChannelSelected(@NonNull String packageName, @NonNull String className) {
        // The normalized channel is both logged and kept as the pending channel for onShareResult.
        String channel = ShareTarget.normalizeChannel(packageName, className);
        setPendingChannel(channel);
        ShareEvent event = new ShareEvent("share-channel-selected", sessionInfo.getSessionId());
        event.properties.channel = channel;
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            event.properties.appVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The app version stays unset if the package can't be found
        }
        eventLogger.log(event);
        // The selection is also reported to the target provider.
        targetProvider.recordSelection(packageName, className);
    }

    @Override
    public void onShareResult(boolean success, String shareId) {
        ShareEvent event = new ShareEvent("share-result", sessionInfo.getSessionId());
        // Uses the channel from the last onShareChannelSelected and then clears it, so a result
        // with no prior selection logs a null channel.
        event.properties.channel = getPendingChannel();
        event.properties.shareId = shareId;
        event.properties.success = success;
        eventLogger.log(event);
        setPendingChannel(null);
    }
}
