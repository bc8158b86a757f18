/*
 * Immutable record of a kind code, a string value and a millisecond timestamp.
 */
package app.live;

public final class TimedEntry {
    public final int kind;
    public final String value;
    public final long timestampMs;

    public TimedEntry(int kind, long timestampMs, String value) {
        this.kind = kind;
        this.value = value;
        this.timestampMs = timestampMs;
    }

}
