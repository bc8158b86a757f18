/*
 * Pairs a position with a millisecond time value, and neither can change.
 */
package app.live;

public final class IndexedTime {
    public final long timeMs;
    public final int position;

    public IndexedTime(int position, long timeMs) {
        this.timeMs = timeMs;
        this.position = position;
    }
}
