package app.live;

/**
 * The answer of an update check: the offered release, whether it is usable (valid: a release with
 * an https download) and whether it is mandatory. Only an offered release counts as a success;
 * a check that found nothing to install does not.
 */
public final class BroadcastResult {
    public final int versionCode;
    public final String versionName;
    public final String releaseNotes;
    public final String downloadUrl;
    public final boolean success;
    public final boolean valid;
    public final boolean mandatory;

    public BroadcastResult(int versionCode, String versionName, String releaseNotes, String downloadUrl,
            boolean valid, boolean mandatory) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.releaseNotes = releaseNotes;
        this.downloadUrl = downloadUrl;
        this.success = valid;
        this.valid = valid;
        this.mandatory = mandatory;
    }

    public static BroadcastResult noUpdate() {
        return new BroadcastResult(0, "", "", "", false, false);
    }
}
