package app.live;

/**
 * A slot's live time: seconds already settled and seconds still pending.
 */
public final class DurationPair {
    public final long settledSeconds;
    public final long pendingSeconds;

    public DurationPair(long settledSeconds, long pendingSeconds) {
        this.settledSeconds = settledSeconds;
        this.pendingSeconds = pendingSeconds;
    }
}
