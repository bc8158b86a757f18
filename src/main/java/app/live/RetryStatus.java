package app.live;

/**
 * A snapshot of the reconnect scheduler, read under its lock: state (1 idle, 2 requesting,
 * 3 waiting, 4 paused), seconds until the next try, the cooldown, and whether the notice is
 * suppressed.
 */
public final class RetryStatus {
    public final int state;
    public final long remainingSeconds;
    public final long cooldownSeconds;
    public final boolean suppressed;

    public RetryStatus(int state, long remainingSeconds, long cooldownSeconds, boolean suppressed) {
        this.state = state;
        this.remainingSeconds = remainingSeconds;
        this.cooldownSeconds = cooldownSeconds;
        this.suppressed = suppressed;
    }
}
