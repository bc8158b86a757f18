/*
 * Handles a MediaPlayer that has finished preparing one GaplessTrack, for either playback engine,
 * with all work done while holding the engine's monitor. If the engine is released or no longer
 * wants this track, the player is released and a handoff reference to it is cleared. Otherwise the
 * duration is stored and the track marked prepared, and the player goes into the engine's spare or
 * prepared slot. Completion and error listeners bound to a MatchRequest are then attached, and the
 * engine either starts playback at once or waits.
 */
package app.live;

import android.media.MediaPlayer;
import android.os.SystemClock;
import android.util.Log;

/**
 * Mode 0 handles GaplessPlaybackEngine and any other mode handles LegacyGaplessEngine.
 * startTime is an elapsedRealtime value, so the logged prepareMs is the wall time spent preparing.
 */
public final class PreparedListener implements MediaPlayer.OnPreparedListener {
    public final int mode;
    public final AudioEngine engine;
    public final GaplessTrack track;
    public final long startTime;

    public PreparedListener(AudioEngine engine, GaplessTrack track, long startTime, int mode) {
        this.mode = mode;
        this.engine = engine;
        this.track = track;
        this.startTime = startTime;
    }

    @Override
    public final void onPrepared(MediaPlayer mp) {
        switch (mode) {
            case 0:
                GaplessPlaybackEngine gaplessPlaybackEngine = (GaplessPlaybackEngine) engine;
                GaplessTrack gaplessTrack = track;
                long j = startTime;
                // Locking the engine keeps the checks, the slot assignment and the listener setup
                // together under one monitor.
                synchronized (gaplessPlaybackEngine) {
                    // The track is registered before the released check, so this also happens when
                    // the player is later thrown away.
                    gaplessPlaybackEngine.registerPrepared(gaplessTrack);
                    if (!gaplessPlaybackEngine.released && gaplessPlaybackEngine.isSpareCarriage(gaplessTrack)) {
                        // The duration goes into fileSize, which the log later reports as
                        // decodedMs, and phase is set to 5 on success in both engines.
                        gaplessTrack.fileSize = mp.getDuration();
                        gaplessTrack.phase = 5;
                        // When isPlaybackActive is this track, the player goes to sparePlayer, and
                        // this path always waits through lateChainWaitStart instead of starting
                        // playback.
                        if (gaplessPlaybackEngine.isPlaybackActive == gaplessTrack) {
                            // cancelHandoverTimers is cleared on both success paths, but on the
                            // discard path only when it holds this player.
                            gaplessPlaybackEngine.cancelHandoverTimers = null;
                            gaplessPlaybackEngine.sparePlayer = mp;
                            gaplessPlaybackEngine.bumpGeneration();
                            // The elapsed time is measured again for the stats and for the log, so
                            // the two values can differ slightly.
                            PlaybackAttemptLedger playbackAttemptLedgerPrepareStats = GaplessPlaybackEngine.prepareStats(gaplessTrack, SystemClock.elapsedRealtime() - j);
                            playbackAttemptLedgerPrepareStats.putFlag("spare", true);
                            gaplessPlaybackEngine.recordSegment("seg_ready", gaplessTrack, playbackAttemptLedgerPrepareStats);
                            Log.i("GaplessPlaybackEngine", "Spare PREPARED for playId: " + gaplessTrack.token + " prepareMs=" + (SystemClock.elapsedRealtime() - j));
                            // Both listeners share one MatchRequest with flag 0 and use engine
                            // code 1 here; the legacy path uses 1 and 2.
                            MatchRequest matchRequest = new MatchRequest(gaplessTrack.sessionId, gaplessTrack, 0);
                            mp.setOnCompletionListener(new PlaybackCompletionListener(gaplessPlaybackEngine, 1, matchRequest));
                            mp.setOnErrorListener(new PlaybackErrorListener(gaplessPlaybackEngine, gaplessTrack, matchRequest, 0));
                            gaplessPlaybackEngine.lateChainWaitStart();
                        } else {
                            gaplessPlaybackEngine.cancelHandoverTimers = null;
                            gaplessPlaybackEngine.preparedPlayer = mp;
                            gaplessPlaybackEngine.bumpGeneration();
                            gaplessPlaybackEngine.recordSegment("seg_ready", gaplessTrack, GaplessPlaybackEngine.prepareStats(gaplessTrack, SystemClock.elapsedRealtime() - j));
                            Log.i("GaplessPlaybackEngine", "Slot 1 PREPARED for playId: " + gaplessTrack.token);
                            Log.i("GaplessPlaybackEngine", "prepare_timing playId=" + gaplessTrack.token + " prepareMs=" + (SystemClock.elapsedRealtime() - j) + " budgetMs=8000 decodedMs=" + gaplessTrack.fileSize);
                            MatchRequest matchRequest2 = new MatchRequest(gaplessTrack.sessionId, gaplessTrack, 0);
                            mp.setOnCompletionListener(new PlaybackCompletionListener(gaplessPlaybackEngine, 1, matchRequest2));
                            mp.setOnErrorListener(new PlaybackErrorListener(gaplessPlaybackEngine, gaplessTrack, matchRequest2, 0));
                            // socketConnected(false) is only called on the prepared-slot path.
                            gaplessPlaybackEngine.socketConnected(false);
                            // Playback starts at once only when nothing is playing, the track is
                            // active, the engine is not paused and applyAuthorize is set;
                            // otherwise lateChainWaitStart makes it wait.
                            if (gaplessPlaybackEngine.currentCarriage == null && gaplessTrack.active && !gaplessPlaybackEngine.paused && gaplessPlaybackEngine.applyAuthorize) {
                                gaplessPlaybackEngine.leadMs();
                            } else {
                                gaplessPlaybackEngine.lateChainWaitStart();
                            }
                        }
                    } else {
                        if (gaplessPlaybackEngine.cancelHandoverTimers == mp) {
                            gaplessPlaybackEngine.cancelHandoverTimers = null;
                        }
                        // The unwanted player is released inside the lock.
                        mp.release();
                    }
                }
                break;
            default:
                LegacyGaplessEngine gaplessPlaybackEngine2 = (LegacyGaplessEngine) engine;
                GaplessTrack gaplessTrack2 = track;
                long j2 = startTime;
                synchronized (gaplessPlaybackEngine2) {
                    // The start watchdog for this track is cancelled first, whether or not the
                    // player is kept.
                    gaplessPlaybackEngine2.cancelStartWatchdog(gaplessTrack2);
                    // The legacy engine accepts the player only for its current preparedItem, and
                    // it has no spare slot.
                    if (!gaplessPlaybackEngine2.released && gaplessPlaybackEngine2.preparedItem == gaplessTrack2) {
                        gaplessTrack2.fileSize = mp.getDuration();
                        gaplessTrack2.phase = 5;
                        gaplessPlaybackEngine2.handoffPlayer = null;
                        gaplessPlaybackEngine2.preparedPlayer = mp;
                        // Emergency tracks skip the relay notice and the background PlaybackTask.
                        if (!gaplessTrack2.isEmergency()) {
                            gaplessPlaybackEngine2.relay.notifyPrepared(gaplessTrack2);
                            gaplessPlaybackEngine2.executor.execute(new PlaybackTask(gaplessPlaybackEngine2, gaplessTrack2, 2));
                        }
                        Log.i("LegacyGaplessPlaybackEngine", "Slot 1 PREPARED for playId: " + gaplessTrack2.token);
                        Log.i("LegacyGaplessPlaybackEngine", "prepare_timing playId=" + gaplessTrack2.token + " prepareMs=" + (SystemClock.elapsedRealtime() - j2) + " budgetMs=8000 decodedMs=" + gaplessTrack2.fileSize);
                        MatchRequest matchRequest3 = new MatchRequest(gaplessTrack2.sessionId, gaplessTrack2, 1);
                        mp.setOnCompletionListener(new PlaybackCompletionListener(gaplessPlaybackEngine2, 2, matchRequest3));
                        mp.setOnErrorListener(new PlaybackErrorListener(gaplessPlaybackEngine2, gaplessTrack2, matchRequest3, 1));
                        // chainNextPlayer runs before the start-or-schedule choice, which uses the
                        // same test as the gapless engine but with accepting in place of
                        // applyAuthorize.
                        gaplessPlaybackEngine2.chainNextPlayer();
                        if (gaplessPlaybackEngine2.currentItem == null && gaplessTrack2.active && !gaplessPlaybackEngine2.paused && gaplessPlaybackEngine2.accepting) {
                            gaplessPlaybackEngine2.startPreparedPlayback();
                        } else {
                            gaplessPlaybackEngine2.schedulePlayback();
                        }
                    } else {
                        if (gaplessPlaybackEngine2.handoffPlayer == mp) {
                            gaplessPlaybackEngine2.handoffPlayer = null;
                        }
                        mp.release();
                    }
                }
                break;
        }
    }
}
