/*
 * Chainable setters over the immutable recording config: each writes one inherited field and
 * returns the same object, so calls can be chained, e.g. new
 * RecordingConfig().id("gif").maxFrames(30), and the result is passed wherever an
 * ImmutableRecordingConfig is expected.
 */
package co.garlador.garlador;

import java.lang.ref.WeakReference;

class RecordingConfig extends ImmutableRecordingConfig {
    RecordingConfig id(final String id) {
        recordingId = id;
        return this;
    }

    RecordingConfig maxFrames(final int maxFrames) {
        this.maxFrames = maxFrames;
        return this;
    }

    RecordingConfig overflowStrategy(final OverflowStrategy strategy) {
        // Enum constants are never collected, so the weak reference always holds.
        overflowStrategy = new WeakReference<>(strategy);
        return this;
    }

    RecordingConfig lastFrameOverlayAsset(final String assetName) {
        lastFrameOverlayAsset = assetName;
        return this;
    }

    RecordingConfig lastFrameOverlayDrawable(final int drawableId) {
        lastFrameOverlayDrawable = drawableId;
        return this;
    }
}
