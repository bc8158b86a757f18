package app.live;

/**
 * How the host and assistant slots pair up (LiveHelpers.summarizePairing): state 4 both ready, 3
 * host only, 2 assistant only, 1 neither; their total seconds, whether either has a duration, and
 * whether two unready slots belong to different accounts.
 */
public final class PairingSummary {
    public final int state;
    public final long totalSeconds;
    public final boolean hasDuration;
    public final boolean accountMismatch;

    public PairingSummary(int state, long totalSeconds, boolean hasDuration, boolean accountMismatch) {
        this.state = state;
        this.totalSeconds = totalSeconds;
        this.hasDuration = hasDuration;
        this.accountMismatch = accountMismatch;
    }
}
