package app.live;

/**
 * The settlement figures of one finished live session: the open and billed seconds, how it ended,
 * its start and end (epoch milliseconds) and the played seconds.
 */
public final class RecordSpan {
    public final long openSeconds;
    public final long billedSeconds;
    public final String endMode;
    public final long startedAtMs;
    public final long endedAtMs;
    public final long playedSeconds;

    public RecordSpan(long openSeconds, long billedSeconds, String endMode, long startedAtMs, long endedAtMs, long playedSeconds) {
        this.openSeconds = openSeconds;
        this.billedSeconds = billedSeconds;
        this.endMode = endMode;
        this.startedAtMs = startedAtMs;
        this.endedAtMs = endedAtMs;
        this.playedSeconds = playedSeconds;
    }
}
