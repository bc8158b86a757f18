/*
 * Immutable entry pairing a time in milliseconds with a name and a detail string.
 */
package app.live;

public final class TimestampedEntry {
    public final long timeMillis;
    public final String name, detail;

    public TimestampedEntry(long timeMillis, String name, String detail) {
        this.name = name;
        this.timeMillis = timeMillis;
        this.detail = detail;
    }
}
