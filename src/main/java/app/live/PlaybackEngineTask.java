/*
 * Runs one of several GaplessPlaybackEngine jobs for a single track, selected by the kind given at
 * construction. Jobs that change engine state, such as expiring, staging or dropping a track,
 * synchronize on the engine and check its released flag first, so they do nothing once the engine
 * has been released. The download job does its network work before taking that lock and only then
 * decides whether to keep or delete the file.
 */
package app.live;

import android.util.Log;

import org.json.JSONException;

/** Lambda implementation for GaplessPlaybackEngine playback tasks. */
public final class PlaybackEngineTask implements Runnable {
    public final int kind;
    public final GaplessPlaybackEngine engine;
    public final GaplessTrack item;

    public PlaybackEngineTask(GaplessPlaybackEngine engine, GaplessTrack item, int kind) {
        this.kind = kind;
        this.engine = engine;
        this.item = item;
    }

    /**
     * The timestamp is ignored; this form always builds a kind 0 completion task.
     */
    public PlaybackEngineTask(GaplessPlaybackEngine engine, GaplessTrack item, long unusedTimestamp) {
        this.kind = 0;
        this.engine = engine;
        this.item = item;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                GaplessPlaybackEngine engine2 = this.engine;
                GaplessTrack track = this.item;
                // Tells the listener that the track finished playing.
                engine2.listener.onPlaybackCompleted(track);
                return;
            }
            case 1: {
                final GaplessPlaybackEngine engine3 = this.engine;
                final GaplessTrack track2 = this.item;
                try {
                    // A JSON failure while building the reconcile frame is logged and the frame
                    // dropped; with no listener the frame is built but not sent.
                    String frame = PlaybackProtocol.buildReconcileMessage(track2.startMs, track2.endMs, track2.title, engine3.onAuthorize, track2.subtitle, track2.token);
                    PlatformEventRelay relay = engine3.listener;
                    if (relay != null) {
                        relay.onUplinkFrame(frame);
                        return;
                    }
                    return;
                } catch (JSONException e) {
                    Log.w("GaplessPlaybackEngine", "Failed creating prepared reconciliation frame", e);
                    return;
                }
            }
            case 2: {
                final GaplessPlaybackEngine engine4 = this.engine;
                final GaplessTrack track3 = this.item;
                synchronized (engine4) {
                    // The snapshot entry for the token is removed even when the checks below skip
                    // expiry.
                    engine4.buildSnapshot.remove(track3.token);
                    // Expiry applies only to a track that is neither playing nor the prepared
                    // track of an active chain; those are left alone even past their stop time.
                    if (!engine4.released && track3 != engine4.currentCarriage && (engine4.preparedCarriage != track3 || !engine4.isChained())) {
                        if (track3.isPastStop(System.currentTimeMillis())) {
                            // lateChainWaitStart runs only after an expiry, never when the track
                            // is still within its window.
                            engine4.expireCarriage(track3, "time_window_expired_before_start");
                            engine4.lateChainWaitStart();
                            return;
                        }
                        return;
                    }
                    return;
                }
            }
            case 3: {
                final GaplessPlaybackEngine engine5 = this.engine;
                final GaplessTrack track4 = this.item;
                try {
                    // Downloads without holding the engine lock, so other engine work is not
                    // blocked during the transfer.
                    FileCacheEntry entry = engine5.callbackSink.downloadPrivateAudio(track4.toDownloadRequest(), engine5.onAuthorize, null);
                    synchronized (engine5) {
                        // If the engine was released during the download, the new file is deleted
                        // instead of staged.
                        if (engine5.released) {
                            entry.deleteFile();
                            return;
                        }
                        track4.cacheEntry = entry;
                        // Phase 3 is set together with adding the track to the isLiveSwap pool,
                        // both under the engine lock.
                        track4.phase = 3;
                        engine5.isLiveSwap.add(track4);
                        Log.i("GaplessPlaybackEngine", "Sentinel staged offline: " + track4.token + " poolSize=" + engine5.isLiveSwap.size());
                    }
                    return;
                } catch (Exception e2) {
                    Log.w("GaplessPlaybackEngine", "Sentinel download failed: " + track4.token, e2);
                    return;
                }
            }
            default: {
                final GaplessPlaybackEngine engine6 = this.engine;
                final GaplessTrack track5 = this.item;
                synchronized (engine6) {
                    // The timeout acts only when the track is still a spare carriage in phase 4; a
                    // track that was prepared, failed or replaced in the meantime is left alone.
                    if (!engine6.released && engine6.isSpareCarriage(track5) && track5.phase == 4) {
                        Log.w("GaplessPlaybackEngine", "prepare_timing playId=" + track5.token + " prepareMs=timeout budgetMs=8000; onPrepared/onError never arrived");
                        engine6.dropCarriage(track5, "prepare_timeout");
                    }
                }
                return;
            }
        }
    }
}
