package co.garlador.garlador;

/**
 * The code is given by the API when the share syncs, and is null before.
 */
class ReferralCode {
    private final String code;
    private final String shareId;

    ReferralCode(String code, String shareId) {
        this.code = code;
        this.shareId = shareId;
    }

    String getShareId() {
        return shareId;
    }

    boolean isValid() {
        return code != null && !code.isEmpty();
    }
}
