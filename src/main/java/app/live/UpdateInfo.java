/*
 * Holds update fields, turning every string except kind from null into an empty string so readers
 * need no null checks for them.
 */
package app.live;

public final class UpdateInfo {
    public final String kind;
    public final String releaseNotes;
    public final String downloadUrl;
    public final String sha256;
    public final String label;
    public final boolean mandatory;
    public final boolean enabled;

    public UpdateInfo(String kind, String releaseNotes, String downloadUrl, String sha256, String label, boolean mandatory, boolean enabled) {
        this.kind = kind;
        this.releaseNotes = releaseNotes == null ? "" : releaseNotes;
        this.downloadUrl = downloadUrl == null ? "" : downloadUrl;
        this.sha256 = sha256 == null ? "" : sha256;
        this.label = label == null ? "" : label;
        this.mandatory = mandatory;
        this.enabled = enabled;
    }
}
