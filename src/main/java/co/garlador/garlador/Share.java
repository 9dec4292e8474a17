package co.garlador.garlador;

import android.net.Uri;
import android.support.annotation.NonNull;

/**
 * Stored as JSON and sent to the API, so it keeps JSON-friendly fields only. Its id is the one its
 * referral code holds.
 */
class Share implements Comparable<Share> {
    static final String SHARE_ID_PARAMETER = "garlador_share";

    private String sourceUri;
    private String mediaPath;
    private ReferralCode referralCode;
    private String url;
    private boolean synced;

    Share(String sourceUri, String mediaPath, ReferralCode referralCode) {
        this.sourceUri = sourceUri;
        this.mediaPath = mediaPath;
        this.referralCode = referralCode;
    }

    String getId() {
        return referralCode.getShareId();
    }

    ReferralCode getReferralCode() {
        return referralCode;
    }

    boolean isSynced() {
        return synced;
    }

    void setSynced(boolean synced) {
        this.synced = synced;
    }

    void setSourceUri(Uri sourceUri) {
        this.sourceUri = sourceUri.toString();
    }

    void setMediaPath(String mediaPath) {
        this.mediaPath = mediaPath;
    }

    void clearMedia() {
        mediaPath = null;
    }

    /**
     * "/" while the share has no link.
     */
    Uri getUrl() {
        return Uri.parse(url == null ? "/" : url);
    }

    /**
     * The share link, https://host/path?garlador_share=id, which later comes back as a referrer.
     */
    Uri buildUri(String host, String path) {
        Uri uri = new Uri.Builder().scheme("https").authority(host).path(path)
                .appendQueryParameter(SHARE_ID_PARAMETER, getId()).build();
        url = uri.toString();
        return uri;
    }

    @Override
    public int compareTo(@NonNull Share other) {
        return getId().compareTo(other.getId());
    }
}
