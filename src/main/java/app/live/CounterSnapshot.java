/*
 * Immutable holder for frame, drop, stall, buffer, latency and byte counts taken in one
 * constructor call.
 */
package app.live;

/** Counter snapshot; every stored value is clamped to zero or more. */
public final class CounterSnapshot {
    public final long frames;
    public final long dropped;
    public final long stalls;
    public final long bufferMs;
    public final long latencyMs;
    public final long bytes;

    /**
     * Arguments arrive as elapsed time, base bytes, frames, dropped, stalls, buffer, latency and
     * total bytes; only the last six are stored.
     */
    public CounterSnapshot(long elapsedMs, long baseBytes,
                           long videoOut, long videoDropped,
                           long stallTotal, long buffer,
                           long latency, long totalBytes) {
        long safeElapsed = Math.max(0L, elapsedMs);
        long baseTotal = Math.max(0L, baseBytes);
        // Each stored count is Math.max(0, input), so -3 becomes 0 while 120 stays 120.
        this.frames = Math.max(0L, videoOut);
        this.dropped = Math.max(0L, videoDropped);
        this.stalls = Math.max(0L, stallTotal);
        this.bufferMs = Math.max(0L, buffer);
        this.latencyMs = Math.max(0L, latency);
        this.bytes = Math.max(0L, totalBytes);
    }
}
