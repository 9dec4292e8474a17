/*
 * Holds one share's settings in plain fields where null means unset, and the getters substitute
 * defaults: the MEDIA strategy, an empty message, a "Share" title and resource 0.
 */
package co.garlador.garlador;

class ImmutableShareConfig {
    SharingStrategy strategy;
    String recordingId;
    Integer fallbackImage;
    String fallbackImageAsset;
    String message;
    String modalTitle;

    SharingStrategy getStrategy() {
        return strategy == null ? SharingStrategy.MEDIA : strategy;
    }

    String getRecordingId() {
        return recordingId;
    }

    // A resource id of 0 means no fallback image.
    int getFallbackImage() {
        return fallbackImage == null ? 0 : fallbackImage;
    }

    String getFallbackImageAsset() {
        return fallbackImageAsset;
    }

    String getMessage() {
        return message == null ? "" : message;
    }

    String getModalTitle() {
        return modalTitle == null ? "Share" : modalTitle;
    }

    Share createShare(String id) {
        // Starts a share with no source or media, and a referral code that has no code yet, so
        // getId returns id and isValid is false.
        return new Share(null, null, new ReferralCode(null, id));
    }
}
