package app.live;

/**
 * Whether playback is interrupted, why, and the position it stopped at.
 */
public final class InterruptionSnapshot {
    public final boolean interrupted;
    public final InterruptionReason reason;
    public final PlaybackPosition position;

    public InterruptionSnapshot(boolean interrupted, InterruptionReason reason, PlaybackPosition position) {
        this.interrupted = interrupted;
        this.reason = reason;
        this.position = position;
    }
}
