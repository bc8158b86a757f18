/*
 * Immutable segment values normalized once at construction.
 */
package app.live;

public final class SegmentInfo {
    public final long active;
    public final long end;
    public final long length;
    public final long start;
    public final boolean version;

    public SegmentInfo(long j, long j2, long j3, boolean z, long j4) {
        // Negative values are normalized to -1.
        this.active = j < 0 ? -1L : j;
        // end is clamped to 0 rather than -1, and length is stored without any check.
        this.end = Math.max(0L, j2);
        this.start = j3 < 0 ? -1L : j3;
        this.version = z;
        this.length = j4;
    }
}
