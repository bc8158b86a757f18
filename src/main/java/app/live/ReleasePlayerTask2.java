/*
 * Releases a MediaPlayer off the playback path and times it. A release that takes 100 ms or
 * longer, or that follows a lost completion, is recorded as a "player_release" segment on the
 * engine and logged.
 */
package app.live;

import android.media.MediaPlayer;
import android.os.SystemClock;
import android.util.Log;

public final class ReleasePlayerTask2 implements Runnable {
    public final GaplessPlaybackEngine engine;
    public final MediaPlayer player;
    public final boolean afterLostCompletion;
    public final GaplessTrack item;
    public final long queuedAtMs;
    public final String playId;

    public ReleasePlayerTask2(
            GaplessPlaybackEngine engine,
            MediaPlayer player,
            boolean afterLostCompletion,
            GaplessTrack item,
            long queuedAtMs,
            String playId
    ) {
        this.engine = engine;
        this.player = player;
        this.afterLostCompletion = afterLostCompletion;
        this.item = item;
        this.queuedAtMs = queuedAtMs;
        this.playId = playId;
    }

    @Override
    public final void run() {
        long startedAtMs = SystemClock.uptimeMillis();
        GaplessPlaybackEngine.releasePlayer(player);
        long releaseMs = SystemClock.uptimeMillis() - startedAtMs;
        // For example, a release of 150 ms is recorded, and one of 20 ms is recorded only when
        // afterLostCompletion is set.
        if (afterLostCompletion || releaseMs >= 100L) {
            PlaybackAttemptLedger metadata = PlaybackAttemptLedger.ofMetric(
                    releaseMs,
                    "releaseMs"
            );
            // Time between queuing the task and it actually starting, taken as the difference from
            // queuedAtMs.
            long queuedMs = startedAtMs - queuedAtMs;
            metadata.putMetric(queuedMs, "queuedMs");
            metadata.putFlag("afterLostCompletion", afterLostCompletion);
            engine.recordSegment("player_release", item, metadata);
            Log.w(
                    "GaplessPlaybackEngine",
                    "player_release playId=" + playId
                            + " releaseMs=" + releaseMs
                            + " queuedMs=" + queuedMs
                            + " afterLostCompletion=" + afterLostCompletion
            );
        }
    }
}
