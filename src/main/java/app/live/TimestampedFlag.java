/*
 * Mutable holder pairing a timestamp with an enabled flag; the defaults are zero and false.
 */
package app.live;

public final class TimestampedFlag {
    public long timestamp;
    public boolean enabled;

    public TimestampedFlag(long ts, boolean on) { this.timestamp = ts; this.enabled = on; }
    public TimestampedFlag() {}
}
