/*
 * Holds one immutable configuration entry, together with where it came from and when.
 */
package app.live;

public final class ConfigSnapshot {
    public final String source;
    public final String label;
    public final String title;
    /**
     * A boxed Long, so the record id may be null.
     */
    public final Long recordId;
    public final String text;
    public final long timestampMs;
    public final String url;
    public final String kind;

    public ConfigSnapshot(String source, String label, Long recordId, long timestampMs, String title, String url, String kind, String text) {
        // Only source is normalised, with null becoming an empty string; every other reference
        // field is stored as given and may be null.
        this.source = source == null ? "" : source;
        this.title = title;
        this.url = url;
        this.recordId = recordId;
        this.timestampMs = timestampMs;
        this.text = text;
        this.label = label;
        this.kind = kind;
    }
}
