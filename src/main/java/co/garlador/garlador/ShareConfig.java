/*
 * A mutable share config whose merge builds a new immutable config field by field, taking the
 * other config's value where it is non-null and this one's otherwise.
 */
package co.garlador.garlador;

import android.support.annotation.Nullable;

class ShareConfig extends ImmutableShareConfig {
    /**
     * The other config's set fields over this one's.
     */
    ImmutableShareConfig merge(@Nullable ShareConfig other) {
        ImmutableShareConfig merged = new ImmutableShareConfig();
        // A null other is replaced by a fresh default config, so each field falls back to this
        // config's value wherever that default is null.
        ImmutableShareConfig over = other == null ? new ImmutableShareConfig() : other;
        merged.strategy = over.strategy != null ? over.strategy : strategy;
        merged.recordingId = over.recordingId != null ? over.recordingId : recordingId;
        merged.fallbackImage = over.fallbackImage != null ? over.fallbackImage : fallbackImage;
        merged.fallbackImageAsset = over.fallbackImageAsset != null ? over.fallbackImageAsset : fallbackImageAsset;
        merged.message = over.message != null ? over.message : message;
        merged.modalTitle = over.modalTitle != null ? over.modalTitle : modalTitle;
        return merged;
    }
}
