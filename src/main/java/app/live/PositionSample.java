package app.live;

/**
 * How far an item has played, as ViewUtils.buildPositionSample works it out: the played time, the two
 * readings it came from and which of them it is based on. The names match the playback receipt
 * fields of PlaybackRecord.
 */
public final class PositionSample {
    public final long actualPlayedMs;
    public final long playerPositionMs;
    public final long monotonicPlayedMs;
    public final String playedMsBasis;

    public PositionSample(long actualPlayedMs, long playerPositionMs, long monotonicPlayedMs, String playedMsBasis) {
        this.actualPlayedMs = actualPlayedMs;
        this.playerPositionMs = playerPositionMs;
        this.monotonicPlayedMs = monotonicPlayedMs;
        this.playedMsBasis = playedMsBasis;
    }
}
