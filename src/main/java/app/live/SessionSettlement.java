package app.live;

/**
 * The settlement a finished live session reports: billed, played, synthesized and unplayed seconds,
 * the end mode, and the interaction count and open seconds (-1 when not reported).
 */
public final class SessionSettlement {
    public final long billedSeconds;
    public final long playedSeconds;
    public final long synthesizedSeconds;
    public final long unplayedSeconds;
    public final String endMode;
    public final long interactionCount;
    public final long openSeconds;

    public SessionSettlement(long billedSeconds, long playedSeconds, long synthesizedSeconds, long unplayedSeconds,
                             String endMode, long interactionCount, long openSeconds) {
        this.billedSeconds = billedSeconds;
        this.playedSeconds = playedSeconds;
        this.synthesizedSeconds = synthesizedSeconds;
        this.unplayedSeconds = unplayedSeconds;
        this.endMode = endMode;
        this.interactionCount = interactionCount;
        this.openSeconds = openSeconds;
    }
}
