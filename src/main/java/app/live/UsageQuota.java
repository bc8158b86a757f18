package app.live;

/**
 * Settlement of the last live session as the service stored it (RuntimeStore.readSettlement):
 * open seconds, billed seconds, end mode, start and end times, interaction count. -1 marks an
 * unset count.
 */
public final class UsageQuota {
    /** Open (played) seconds. */
    public final long startTime;
    /** Billed seconds. */
    public final long endTime;
    /** End mode, e.g. played_out or balance_exhausted_timeout. */
    public final String label;
    public final long startedAtMs;
    public final long endedAtMs;
    /** Interaction count. */
    public final long maxBytes;

    public UsageQuota(long openSeconds, long billedSeconds, String endMode, long startedAtMs, long endedAtMs,
            long interactionCount) {
        this.startTime = openSeconds;
        this.endTime = billedSeconds;
        this.label = endMode == null ? "" : endMode;
        this.startedAtMs = startedAtMs;
        this.endedAtMs = endedAtMs;
        this.maxBytes = interactionCount;
    }
}
