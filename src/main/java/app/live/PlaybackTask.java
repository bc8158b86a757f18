/*
 * Runs one step of the gapless engine for one track, chosen by kind: staging a downloaded
 * sentinel, timing out a stuck prepare, sending a reconcile frame, handling a stall, or resuming
 * scheduling. State changes happen while holding the engine's monitor after a released check, and
 * kinds 1, 3 and the default also check that the track is still the engine's prepared, current or
 * fetching one, so a late task does nothing.
 */
package app.live;

import android.os.SystemClock;
import android.util.Log;

import org.json.JSONException;

/** Runs one playback-engine step for a track; the step is chosen by kind. */
public final class PlaybackTask implements Runnable {
    public final LegacyGaplessEngine engine;
    public final GaplessTrack item;
    public final int kind;

    public PlaybackTask(LegacyGaplessEngine engine, GaplessTrack item, int kind) {
        this.kind = kind;
        this.engine = engine;
        this.item = item;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        LegacyGaplessEngine engine = this.engine;
        GaplessTrack item = this.item;
        switch (kind) {
            case 0: {
                try {
                    // The download runs outside the engine lock so a slow fetch does not block
                    // other engine calls; any exception only logs a warning and leaves the pool
                    // unchanged.
                    FileCacheEntry entry = engine.listener.downloadPrivateAudio(
                            item.toDownloadRequest(), engine.source,
                            null);
                    synchronized (engine) {
                        // If the engine was released during the download, the new file is deleted
                        // instead of being pooled.
                        if (engine.released) {
                            entry.deleteFile();
                            return;
                        }
                        item.cacheEntry = entry;
                        item.phase = 3;
                        engine.sentinelPool.add(item);
                        Log.i("LegacyGaplessPlaybackEngine",
                                "Sentinel staged offline: " + item.token
                                        + " poolSize=" + engine.sentinelPool.size());
                    }
                } catch (Exception error) {
                    Log.w("LegacyGaplessPlaybackEngine", "Sentinel download failed: "
                            + item.token, error);
                }
                return;
            }
            case 1: {
                synchronized (engine) {
                    // Aborts only if the track is still the prepared one and still at phase 4, so
                    // a prepare that finished or was replaced before this runs is left alone.
                    if (!engine.released && engine.preparedItem == item
                            && item.phase == 4) {
                        Log.w("LegacyGaplessPlaybackEngine", "prepare_timing playId=" + item.token
                                + " prepareMs=timeout budgetMs=8000"
                                + "; onPrepared/onError never arrived");
                        engine.abortWithReason(item, "prepare_timeout");
                    }
                }
                return;
            }
            case 2: {
                try {
                    String replayFrame = PlaybackProtocol.buildReconcileMessage(
                            item.startMs, item.endMs, item.title, engine.source,
                            item.subtitle, item.token);
                    // The relay is read once into a local, so the null check and the call use the
                    // same reference.
                    PlatformEventRelay sink = engine.relay;
                    if (sink != null) sink.onUplinkFrame(replayFrame);
                } catch (JSONException error) {
                    Log.w("LegacyGaplessPlaybackEngine",
                            "Failed creating prepared reconciliation frame", error);
                }
                return;
            }
            case 3: {
                synchronized (engine) {
                    // A paused engine or a track that is no longer current means the stall is not
                    // acted on.
                    if (engine.released || engine.paused
                            || engine.currentItem != item) return;
                    Log.w("LegacyGaplessPlaybackEngine",
                            "Playback stall watchdog firing for " + item.token);
                    // A track whose token is not in playingIds is aborted as stalled; otherwise
                    // the stall is handled as a completion at the current player position, passing
                    // both the monotonic and the wall-clock time.
                    if (!engine.playingIds.contains(item.token)) {
                        engine.abortStalledPlayback(item,
                                engine.currentPlayer);
                        return;
                    }
                    engine.onCompletionCallback(new MatchRequest(item.sessionId, item, 1),
                            engine.currentPlayer,
                            LegacyGaplessEngine.safePosition(
                                    engine.currentPlayer), SystemClock.elapsedRealtimeNanos(),
                            System.currentTimeMillis());
                }
                return;
            }
            default: {
                synchronized (engine) {
                    // Scheduling continues only if this track is still the one being fetched.
                    if (engine.released || engine.fetchingItem != item) return;
                    engine.schedulePlayback();
                }
                return;
            }
        }
    }
}
