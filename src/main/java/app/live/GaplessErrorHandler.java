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
                GaplessTrack binding = (GaplessTrack) this.binding;
                MediaPlayer player = this.player;
                int position = this.seekPosition;
                // All slot reads and writes happen under the engine's monitor, so this sequence
                // cannot interleave with other code that locks the engine.
                synchronized (engine) {
                    // A binding without a segment, or one that is no longer current, is stale. Its
                    // error is only logged, so it cannot clear a newer player's slots.
                    if (binding.segment != null && binding.isCurrent()) {
                        PlaybackSegment segment = binding.segment;
                        PlaybackSegment current = engine.currentSegment;
                        // The title is read before any slot is cleared, so the report names what
                        // was playing when the error arrived.
                        String currentTitle = current == null ? "" : current.title;
                        engine.detachSegment(segment);
                        engine.trackedSegments.remove(segment.id);
                        // A slot is cleared only when both the segment and the player match, so
                        // the same segment held by another player keeps its slot.
                        boolean wasCurrent = engine.currentSegment == segment && engine.currentPlayer == player;
                        boolean wasNext = engine.nextSegment == segment && engine.nextPlayer == player;
                        if (engine.retiringSegment == segment && engine.retiringPlayer == player) {
                            engine.retiringSegment = null;
                            engine.retiringPlayer = null;
                        }
                        if (wasCurrent) {
                            engine.currentPlayer = null;
                            engine.currentSegment = null;
                        }
                        if (wasNext) {
                            engine.nextPlayer = null;
                            engine.nextSegment = null;
                            engine.nextSourceId = "";
                            PreparingPlayer pending = engine.pendingPrepare;
                            // The pending prepare is dropped only if it belongs to this failed
                            // player.
                            if (pending != null && pending.player == player) {
                                engine.pendingPrepare = null;
                            }
                        }
                        // A negative position means none was supplied, so the player is asked. A
                        // negative answer leaves positionKnown false.
                        if (position < 0) {
                            position = GaplessPlaybackEngine.currentPositionOf(player);
                        }
                        boolean positionKnown = position >= 0;
                        long playedMs = CommonUtils.estimatePlayback(position, segment.effectiveDurationMs(),
                                segment.positionAt(positionMs), positionKnown).playedMs;
                        segment.markFailedAt(positionMs);
                        PlaybackSegment.noteElapsed(durationMs);
                        segment.playedMs = playedMs;
                        segment.state = 10;
                        segment.finish();
                        // The player is released only after its position has been read above.
                        GaplessPlaybackEngine.releaseQuietly(player);
                        // The key has the form "<session>:<segment>:failed", for example
                        // "s1:42:failed".
                        String failureKey = engine.sessionId + ":" + segment.id + ":failed";
                        // The stage carries both error codes; for example, what=1 and extra=-1004
                        // give "player_error_1_-1004". The event log gets the normalized stage,
                        // while reportFailure gets the raw one.
                        String stage = "player_error_" + what + "_" + extra;
                        EventPayload payload = EventPayload.of(GaplessPlaybackEngine.normalizeStage(stage), "stage");
                        payload.put(what, "what");
                        payload.put(extra, "extra");
                        payload.put(playedMs, "playedMs");
                        engine.logSegmentEvent("segment_abandoned", segment, payload);
                        engine.reportFailure(segment, stage, playedMs, failureKey, durationMs,
                                engine.describeSegment(segment), binding.source, currentTitle);
                        if (engine.listener != null) {
                            PlaybackDiagnostics.recordError(stage);
                        }
                        // While recovering, a failed current segment never jumps straight to the
                        // prepared next segment.
                        if (wasCurrent && engine.isRecovering()) {
                            engine.scheduleNext();
                        } else if (wasCurrent) {
                            PlaybackSegment next = engine.nextSegment;
                            // The engine advances directly only when the next segment is prepared,
                            // playback is not stopped and auto-advance is allowed. Otherwise it
                            // schedules the next segment.
                            if (next != null && next.prepared && !engine.stopped && engine.autoAdvance
                                    && engine.canAdvance()) {
                                engine.advanceToNext();
                            } else {
                                engine.scheduleNext();
                            }
                        } else {
                            engine.scheduleNext();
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
