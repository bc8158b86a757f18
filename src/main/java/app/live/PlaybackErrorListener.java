/*
 * Turns a MediaPlayer error into work on the engine's own handler. The callback logs what and
 * extra with the track token, samples the player position and both clocks at the moment of the
 * error, and posts a GaplessErrorHandler carrying them along with the match request. The two modes
 * differ only in engine type, log tag, position helper, handler field and the final flag passed to
 * GaplessErrorHandler.
 */
package app.live;

import android.media.MediaPlayer;
import android.os.SystemClock;
import android.util.Log;

/**
 * Error callback shared by two engines. Mode 0 casts the engine to GaplessPlaybackEngine and any
 * other mode to LegacyGaplessEngine, so a mismatched pair throws ClassCastException.
 */
public final class PlaybackErrorListener implements MediaPlayer.OnErrorListener {
    public final int mode;
    public final AudioEngine engine;
    public final GaplessTrack track;
    /**
     * The request is cast to MatchRequest in both modes, so an object of another type fails when
     * onError runs, not at construction.
     */
    public final Object request;

    public PlaybackErrorListener(AudioEngine audioEngine, GaplessTrack gaplessTrack, Object obj, int i) {
        this.mode = i;
        this.engine = audioEngine;
        this.track = gaplessTrack;
        this.request = obj;
    }

    @Override
    public final boolean onError(MediaPlayer mediaPlayer, int i, int i2) {
        switch (this.mode) {
            case 0: {
                GaplessPlaybackEngine gaplessPlaybackEngine = (GaplessPlaybackEngine) this.engine;
                MatchRequest matchRequest = (MatchRequest) this.request;
                Log.e("GaplessPlaybackEngine", "MediaPlayer error: what=" + i + ", extra=" + i2 + " for " + this.track.token);
                int currentPosition = GaplessPlaybackEngine.currentPosition(mediaPlayer);
                // Both timestamps are taken here, not in the posted handler, so they mark when the
                // error was reported rather than when the handler runs. elapsedRealtimeNanos is
                // monotonic; currentTimeMillis is wall time.
                long elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos();
                long currentTimeMillis = System.currentTimeMillis();
                gaplessPlaybackEngine.handler.post(new GaplessErrorHandler(gaplessPlaybackEngine, matchRequest, mediaPlayer, i, i2, currentPosition, elapsedRealtimeNanos, currentTimeMillis, 0));
                break;
            }
            default: {
                LegacyGaplessEngine gaplessPlaybackEngine2 = (LegacyGaplessEngine) this.engine;
                MatchRequest matchRequest2 = (MatchRequest) this.request;
                Log.e("LegacyGaplessPlaybackEngine", "MediaPlayer error: what=" + i + ", extra=" + i2 + " for " + this.track.token);
                int currentPosition2 = LegacyGaplessEngine.safePosition(mediaPlayer);
                long elapsedRealtimeNanos2 = SystemClock.elapsedRealtimeNanos();
                long currentTimeMillis2 = System.currentTimeMillis();
                gaplessPlaybackEngine2.playerHandler.post(new GaplessErrorHandler(gaplessPlaybackEngine2, matchRequest2, mediaPlayer, i, i2, currentPosition2, elapsedRealtimeNanos2, currentTimeMillis2, 1));
                break;
            }
        }
        // Returning true tells MediaPlayer that the error was handled, so it does not also call
        // the OnCompletionListener.
        return true;
    }
}
