package app.live;

import android.media.MediaPlayer;
import android.util.Log;

/**
 * Applies a MediaPlayer error to an engine. Mode 0 targets GaplessPlaybackEngine; any other mode
 * targets LegacyGaplessEngine.
 */
public final class GaplessErrorHandler implements Runnable {
    public final int mode;
    public final AudioEngine engine;
    public final Object binding;
    public final MediaPlayer player;
    public final int what;
    public final int extra;
    public final int seekPosition;
    public final long positionMs;
    public final long durationMs;

    public GaplessErrorHandler(
            AudioEngine engine, Object binding, MediaPlayer player,
            int what, int extra, int position, long elapsedMs, long endToEndLatencyMs, int mode) {
        this.mode = mode;
        this.engine = engine;
        this.binding = binding;
        this.player = player;
        this.what = what;
        this.extra = extra;
        this.seekPosition = position;
        this.positionMs = elapsedMs;
        this.durationMs = endToEndLatencyMs;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                GaplessPlaybackEngine engine = (GaplessPlaybackEngine) this.engine;
                MatchRequest binding = (MatchRequest) this.binding;
                MediaPlayer player = this.player;
                int position = this.seekPosition;
                // All slot reads and writes happen under the engine's monitor, so this sequence
                // cannot interleave with other code that locks the engine.
                synchronized (engine) {
                    // A binding without an item, or one that is no longer current, is stale. Its
                    // error is only logged, so it cannot clear a newer player's slots.
                    if (binding.item != null && binding.matches()) {
                        GaplessTrack segment = binding.item;
                        engine.detachChainedPlayer(segment.token);
                        engine.cancelChainPoll.remove(segment.token);
                        // A slot is cleared only when both the item and the player match, so
                        // the same item held by another player keeps its slot.
                        boolean wasCurrent = engine.currentCarriage == segment && engine.currentPlayer == player;
                        boolean wasNext = engine.preparedCarriage == segment && engine.preparedPlayer == player;
                        if (wasCurrent) {
                            engine.cancelStallWatchdog();
                            engine.currentPlayer = null;
                            engine.currentCarriage = null;
                        }
                        if (wasNext) {
                            engine.preparedPlayer = null;
                            engine.preparedCarriage = null;
                            PlayerSession pending = engine.deferredCompletion;
                            // The parked completion is dropped only if it belongs to this failed
                            // player.
                            if (pending != null && pending.player == player) {
                                engine.deferredCompletion = null;
                            }
                        }
                        // A negative position means none was supplied, so the player is asked. A
                        // negative answer leaves positionKnown false.
                        if (position < 0) {
                            position = GaplessPlaybackEngine.currentPosition(player);
                        }
                        boolean positionKnown = position >= 0;
                        long playedMs = ViewUtils.buildPositionSample(position, segment.fileSize,
                                segment.elapsedMillis(positionMs), positionKnown).actualPlayedMs;
                        segment.resetWatchdog(positionMs);
                        segment.sentOffset = playedMs;
                        segment.phase = 10;
                        segment.releaseCache();
                        // The player is released only after its position has been read above.
                        GaplessPlaybackEngine.releasePlayer(player);
                        // The stage carries both error codes; for example, what=1 and extra=-1004
                        // give "player_error_1_-1004".
                        String stage = "player_error_" + what + "_" + extra;
                        PlaybackAttemptLedger payload = PlaybackAttemptLedger.ofMetric(what, "what");
                        payload.putMetric(extra, "extra");
                        payload.putMetric(playedMs, "playedMs");
                        engine.recordSegment("segment_abandoned", segment, payload);
                        engine.reportAborted(segment, stage, playedMs, durationMs);
                        if (engine.listener != null) {
                            PlaybackDiagnostics.recordError(stage);
                        }
                        // While realtime playback is held, a failed current item never jumps
                        // straight to the prepared next one. Otherwise the engine advances directly
                        // only when the next item is prepared and authorized and output is not
                        // paused; else it schedules.
                        GaplessTrack next = engine.preparedCarriage;
                        if (wasCurrent && !engine.holdingPlayback && next != null && next.phase == 5 && next.active
                                && !engine.paused && engine.applyAuthorize) {
                            engine.leadMs();
                        } else {
                            engine.lateChainWaitStart();
                        }
                    } else {
                        Log.w("GaplessPlaybackEngine", "Ignoring error from superseded player binding");
                    }
                }
                return;
            }

            default: {
                // The legacy engine: an error from a player that still belongs to its item aborts
                // that item (current) or fails its preparation (prepared), then playback moves on.
                // An error from a superseded binding is only logged.
                LegacyGaplessEngine engine = (LegacyGaplessEngine) this.engine;
                MatchRequest binding = (MatchRequest) this.binding;
                MediaPlayer player = this.player;
                synchronized (engine) {
                    GaplessTrack item = binding.item;
                    if (item == null || !binding.matches()) {
                        Log.w("LegacyGaplessPlaybackEngine", "Ignoring error from superseded player binding");
                        return;
                    }
                    String stage = "player_error_" + what + "_" + extra;
                    if (engine.listener != null) {
                        PlaybackDiagnostics.recordError(stage);
                    }
                    if (engine.currentItem == item && engine.currentPlayer == player) {
                        engine.cancelFallbackWatchdog(item);
                        engine.currentItem = null;
                        engine.currentPlayer = null;
                        engine.playingIds.remove(item.token);
                        item.releaseCache();
                        LegacyGaplessEngine.releasePlayer(player);
                        engine.abortItem(item, stage);
                        engine.schedulePlayback();
                    } else if (engine.preparedItem == item) {
                        engine.failPrepared(item, stage);
                    }
                }
                return;
            }
        }
    }
}
