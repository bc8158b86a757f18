/*
 * Immutable label with a timestamp in milliseconds and a count.
 */
package app.live;

public final class TimedLabel {
    public final String label;
    public final long timestampMs;
    public final long count;

    public TimedLabel(String label, long timestampMs, long count) {
        this.label = label;
        this.timestampMs = timestampMs;
        this.count = count;
    }

    /**
     * A null sample gives an empty label and count 0, and a negative timestamp is clamped to 0.
     */
    public TimedLabel(long timestampMs, StatSample sample, int unused) {
        this.label = sample == null ? "" : PreferenceStore.normalize(sample.label);
        this.timestampMs = Math.max(0L, timestampMs);
        this.count = sample == null ? 0L : sample.count;
    }
}
