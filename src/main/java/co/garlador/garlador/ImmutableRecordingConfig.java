/*
 * Holds the settings for one recording in nullable fields, and the getters substitute defaults for
 * unset values: 10 fps capture, 12 fps playback, a 1000 ms last frame delay, 50 frames, a peak
 * location of 0.7, and a static default overflow strategy. getFrameOverlay builds an overlay from
 * the drawable id or the asset name and caches it. createSession builds the overflow strategy from
 * the current setting before wrapping this config in a RecordingResult.
 */
package co.garlador.garlador;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.safedk.android.analytics.StartTimeStats;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

import java.lang.ref.Reference;
import java.util.Locale;

class ImmutableRecordingConfig {
    /**
     * Returned by getOverflowStrategy when no overflowStrategy reference is set; initStaticFields
     * assigns LATEST.
     */
    private static OverflowStrategy defaultOverflowStrategy;

    String recordingId;
    Rect peakRegion;
    Integer frameRate;
    Integer playbackFrameRate;
    Integer lastFrameDelay;
    Integer maxFrames;
    Double peakLocation;

    Reference<OverflowStrategy> overflowStrategy;
    Integer lastFrameOverlayDrawable;
    String lastFrameOverlayAsset;

    BaseOverflowStrategy recordingOverflowStrategy;
    FrameOverlay frameOverlay;

    // Instrumented static initialization: the default is only set when the SDK is enabled.
    static {
        Logger.d("Garlador|SafeDK: Execution> Lco/garlador/garlador/ImmutableRecordingConfig;-><clinit>()V");
        if (DexBridge.isSDKEnabled("co.garlador")) {
            StartTimeStats instance = StartTimeStats.getInstance();
            instance.startMeasure("co.garlador", "Lco/garlador/garlador/ImmutableRecordingConfig;-><clinit>()V");
            initStaticFields();
            instance.stopMeasure("Lco/garlador/garlador/ImmutableRecordingConfig;-><clinit>()V");
        }
    }

    static void initStaticFields() {
        defaultOverflowStrategy = OverflowStrategy.LATEST;
    }

    @Keep
    @NonNull
    public String getRecordingId() {
        // Gives an empty string instead of null, so toString and other callers can use the id
        // directly.
        return recordingId == null ? "" : recordingId;
    }

    @Nullable
    Rect getPeakRegion() {
        return peakRegion;
    }

    @Keep
    public int getFrameRate() {
        return frameRate == null ? 10 : frameRate;
    }

    @Keep
    public int getPlaybackFrameRate() {
        return playbackFrameRate == null ? 12 : playbackFrameRate;
    }

    @Keep
    public int getLastFrameDelay() {
        return lastFrameDelay == null ? 1000 : lastFrameDelay;
    }

    @Keep
    public double getPeakLocation() {
        return peakLocation == null ? 0.7 : peakLocation;
    }

    @Keep
    @NonNull
    public OverflowStrategy getOverflowStrategy() {
        return overflowStrategy == null ? defaultOverflowStrategy : overflowStrategy.get();
    }

    @Keep
    public int getMaxFrames() {
        return maxFrames == null ? 50 : maxFrames;
    }

    @Keep
    public int getLastFrameOverlay() {
        // 0, no resource, when no drawable has been set.
        return lastFrameOverlayDrawable == null ? 0 : lastFrameOverlayDrawable;
    }

    @Keep
    @Nullable
    public String getLastFrameOverlayAsset() {
        return lastFrameOverlayAsset;
    }

    @Nullable
    FrameOverlay getFrameOverlay() {
        // A built overlay is cached, so later changes to the drawable or asset fields do not
        // affect it. A null result is not cached in effect and is recomputed on each call.
        if (frameOverlay != null)
            return frameOverlay;
        FrameOverlay overlay = null;
        // The drawable takes precedence: when both a drawable id and an asset name are set, the
        // asset is ignored.
        if (lastFrameOverlayDrawable != null) {
            overlay = new DrawableFrameOverlay(lastFrameOverlayDrawable);
        } else if (lastFrameOverlayAsset != null) {
            overlay = new AssetFrameOverlay(lastFrameOverlayAsset);
        }
        frameOverlay = overlay;
        return frameOverlay;
    }

    @Override
    public String toString() {
        // Locale.ENGLISH keeps the %d numbers in ASCII digits whatever the device locale is.
        return String.format(Locale.ENGLISH, "RecordingConfig(" +
                "id=\"%s\", maxFrames=%d, lastFrameDelay=%dms, frameRate=%dfps, " +
                "playbackFrameRate=%dfps, overflowStrategy=\"%s\", %s)",
                getRecordingId(), getMaxFrames(), getLastFrameDelay(), getFrameRate(),
                getPlaybackFrameRate(), getOverflowStrategy(),
                getFrameOverlay() == null ? "lastFrameOverlay=null" : getFrameOverlay().toString());
    }

    /**
     * The strategy is assigned before the RecordingResult is built from this config, and each call
     * replaces any earlier strategy instance with a new one.
     */
    RecordingResult createSession(final Context context) {
        recordingOverflowStrategy = BaseOverflowStrategy.create(context, getOverflowStrategy());
        return new RecordingResult(this);
    }
}
