/*
 * Checks, after a delay, whether playback of a GaplessTrack has stalled, and either defers itself
 * or reports the stall. It runs under the engine's lock and stops at once if the engine is
 * released or paused, or if another track is current. A track whose token is missing from
 * cancelChainPoll is aborted straight away. Otherwise, while the player keeps advancing, it
 * re-anchors the track's clock and posts a fresh watchdog on the engine handler, until 5 s of
 * extension are used up. When it cannot defer, it records diagnostics and logs a lost completion.
 */
package app.live;

import android.media.MediaPlayer;
import android.os.SystemClock;
import android.util.Log;

import java.util.concurrent.TimeUnit;

public final class StallWatchdog implements Runnable {
    public final GaplessPlaybackEngine engine;
    public final GaplessTrack track;
    public final int lastPositionMs;
    public final long startNanos;
    /**
     * Total milliseconds of deferral already granted across the chain of watchdogs for this track.
     */
    public final long extendedMs;

    public StallWatchdog(GaplessPlaybackEngine engine, GaplessTrack track, int lastPositionMs, long startNanos, long extendedMs) {
        this.engine = engine;
        this.track = track;
        this.lastPositionMs = lastPositionMs;
        this.startNanos = startNanos;
        this.extendedMs = extendedMs;
    }

    @Override
    public final void run() {
        GaplessPlaybackEngine engine = this.engine;
        GaplessTrack track = this.track;
        int lastPositionMs = this.lastPositionMs;
        long startNanos = this.startNanos;
        long extendedMs = this.extendedMs;
        synchronized (engine) {
            if (engine.released || engine.paused || engine.currentCarriage != track) {
                return;
            }
            if (!engine.cancelChainPoll.contains(track.token)) {
                Log.w("GaplessPlaybackEngine", "Playback stall watchdog firing for " + track.token);
                PlaybackAttemptLedger diagnostics = new PlaybackAttemptLedger(6);
                diagnostics.putFlag("nativeStart", false);
                diagnostics.putMetric(GaplessPlaybackEngine.currentPosition(engine.currentPlayer), "positionMs");
                engine.recordDiagnostics("stall_watchdog", track, diagnostics);
                engine.abortStalled(track, engine.currentPlayer);
                return;
            }
            int position = GaplessPlaybackEngine.currentPosition(engine.currentPlayer);
            long nowNanos = SystemClock.elapsedRealtimeNanos();
            MediaPlayer currentPlayer = engine.currentPlayer;
            boolean playing = false;
            if (currentPlayer != null) {
                try {
                    // A player in an illegal state counts as not playing, which blocks deferral.
                    playing = currentPlayer.isPlaying();
                } catch (IllegalStateException e) {
                }
            }
            long positionMs = position;
            long lastSeenMs = lastPositionMs;
            // A negative time span is clamped to 0, and an elapsed time of 0 also blocks deferral.
            long elapsedMs = TimeUnit.NANOSECONDS.toMillis(Math.max(0, nowNanos - startNanos));
            // fileSize is compared with positions in milliseconds and logged as the decoded
            // duration. A value of 0 or less means no limit check, and each deferral then lasts at
            // most 500 ms.
            long durationMs = track.fileSize;
            // Defer only while the player is still advancing at least at half speed, capped at 5 s in total.
            long extendMs = (playing
                    && positionMs >= 0
                    && lastSeenMs >= 0
                    && elapsedMs > 0
                    && positionMs - lastSeenMs > 0
                    && (positionMs - lastSeenMs) * 2 >= elapsedMs
                    && (durationMs <= 0 || positionMs <= durationMs + 150)
                    && 5000 - Math.max(0, extendedMs) > 0)
                    ? Math.min(5000 - Math.max(0, extendedMs),
                    (durationMs > 0 ? Math.max(0, durationMs - positionMs) : 0) + 500)
                    : 0;
            // Example: the last position was 1000 and the current one is 1600 after 1000 ms have
            // elapsed. The 600 ms advance doubled is 1200, which is at least 1000, so the watchdog
            // defers. With a duration of 10000 and nothing extended yet, extendMs is min(5000,
            // 8400 + 500) = 5000. A position of 1800 in a 2000 ms track would instead give
            // min(5000, 200 + 500) = 700.
            if (extendMs > 0) {
                // Measured before the re-anchoring below, so the log shows how far the track's
                // clock ran ahead of the player.
                long clockAheadMs = track.elapsedMillis(nowNanos) - positionMs;
                synchronized (track) {
                    if (track.startTime > 0 && track.pauseStart > 0 && positionMs >= 0) {
                        // pauseStart is moved to now minus the current position, the moment
                        // position 0 would have played, and accumulatedNanos is zeroed.
                        long anchorNanos = Math.max(0, nowNanos) - TimeUnit.MILLISECONDS.toNanos(positionMs);
                        if (anchorNanos > 0) {
                            track.accumulatedNanos = 0;
                            track.pauseStart = anchorNanos;
                        }
                    }
                }
                long newExtendedMs = extendedMs + extendMs;
                synchronized (track) {
                    if (track.startTime > 0 && track.pauseStart > 0 && newExtendedMs > 0) {
                        track.lastCheck = newExtendedMs;
                        track.offset = track.startTime;
                    }
                }
                PlaybackAttemptLedger diag = PlaybackAttemptLedger.ofMetric(positionMs, "positionMs");
                diag.putMetric(extendMs, "extendMs");
                diag.putMetric(clockAheadMs, "clockAheadMs");
                diag.putMetric(extendedMs, "extendedSoFarMs");
                engine.recordSegment("stall_watchdog_deferred", track, diag);
                Log.w("GaplessPlaybackEngine", "Playback stall watchdog deferred; player still advancing "
                        + "playId=" + track.token
                        + " positionMs=" + position
                        + " lastSeenPositionMs=" + lastPositionMs
                        + " decodedDurationMs=" + track.fileSize
                        + " clockAheadMs=" + clockAheadMs
                        + " extendMs=" + extendMs
                        + " extendedSoFarMs=" + extendedMs);
                engine.watchdogTrack = track;
                // The next watchdog measures from this position and time and carries the running
                // total, so the 5000 ms cap holds over the whole chain: after 4800 ms only 200
                // more can be granted.
                StallWatchdog watchdog = new StallWatchdog(engine, track, position, nowNanos, newExtendedMs);
                engine.stallWatchdog = watchdog;
                engine.handler.postDelayed(watchdog, extendMs);
                return;
            }
            // Positive when the track's clock has run past its duration; for example, 10300
            // elapsed against 10000 gives 300.
            long clockOverrunMs = track.elapsedMillis(nowNanos) - track.fileSize;
            Log.w("GaplessPlaybackEngine", "Playback stall watchdog firing for " + track.token
                    + " positionMs=" + position
                    + " nativePlaying=" + playing
                    + " clockOverrunMs=" + clockOverrunMs
                    + " extendedSoFarMs=" + extendedMs);
            String reason = "stall_watchdog";
            try {
                // The reason becomes stall_watchdog_bookkeeping when the engine reports playback
                // active while the player itself is not playing. If that check throws, the plain
                // reason stays.
                if (engine.isPlaybackActive() && !playing) {
                    reason = "stall_watchdog_bookkeeping";
                }
            } catch (RuntimeException e) {
            }
            PlaybackAttemptLedger diagnostics = new PlaybackAttemptLedger(6);
            diagnostics.putFlag("nativeStart", true);
            diagnostics.putMetric(positionMs, "positionMs");
            diagnostics.putFlag("playing", playing);
            diagnostics.putMetric(clockOverrunMs, "clockOverrunMs");
            diagnostics.putMetric(extendedMs, "extendedSoFarMs");
            engine.recordDiagnostics(reason, track, diagnostics);
            engine.logLostCompletion(track, engine.currentPlayer, "stall_watchdog",
                    "nativePlaying=" + playing
                            + " positionMs=" + position
                            + " clockOverrunMs=" + clockOverrunMs
                            + " extendedSoFarMs=" + extendedMs);
        }
    }
}
