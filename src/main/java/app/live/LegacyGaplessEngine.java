/*
 * Plays a stream of audio items without gaps by chaining MediaPlayer instances through three slots
 * (current, prepared, fetching) with a sorted queue behind them. Preloads enter the queue and
 * authorizations mark items active, or wait in earlyAuthorizations until the matching preload
 * arrives. schedulePlayback moves items from the queue into the fetching slot, then into the
 * prepared slot, and finally to current, where setNextMediaPlayer lets the platform start the next
 * player on its own. Completion, abort and start receipts go into the ledger and onto the
 * single-thread executor, and flushState resends pending receipts through the relay. Most state
 * changes are synchronized on the engine, and player release and preparation are posted to a
 * dedicated urgent-audio handler thread.
 */
package app.live;

import app.dispatch.DispatchRunnable;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import com.obtaza.ailive.AssistantForegroundService;


import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;


/**
 * Legacy gapless playback engine built on chained MediaPlayer instances: a current slot, a prepared
 * slot, a fetching slot and a sorted queue behind them.
 */
public final class LegacyGaplessEngine implements AudioEngine {
    private static final String TAG = "LegacyGaplessPlaybackEngine";
    /**
     * Upper limit on the total sentinel playback time, accumulated in sentinelCumulativeMs. Once
     * the total reaches 120000 ms, replaySentinel sets sentinelBudgetExhausted, alerts through the
     * relay and stops queuing sentinels.
     */
    private static final long SENTINEL_BUDGET_MS = 120_000L;

    /**
     * Extra player released by releaseHandoffPlayer on the player thread. While it is non-null,
     * isPreparing reports true.
     */
    public MediaPlayer handoffPlayer;
    /**
     * Pending start watchdog, posted 8000 ms after arming. The next field records which item owns
     * it, so cancelStartWatchdog can ignore cancel requests from other items.
     */
    public PlaybackTask startWatchdog;
    public GaplessTrack startWatchdogItem;
    /**
     * Item whose completion set handoverAnchorNanos. startPreparedPlayback uses it to build a
     * transition plan when the next item has none.
     */
    public GaplessTrack handoverSource;
    public PlaybackTask fallbackWatchdog;
    public GaplessTrack fallbackItem;
    /**
     * Authorized queue head that could not be fetched, and the elapsedRealtime at which it first
     * became the candidate. schedulePlayback uses these to time the head-stuck alert.
     */
    public GaplessTrack stuckCandidate;
    public long stuckSince;
    /**
     * Delayed callback that re-runs the head-stuck check. schedulePlayback removes it at the start
     * of every call and may post it again.
     */
    public CallbackTask headStuckTask;
    public GaplessTrack currentItem;
    /**
     * Volatile so getCurrentPlayer can read it without taking the engine lock.
     */
    public volatile MediaPlayer currentPlayer;
    public GaplessTrack preparedItem;
    public MediaPlayer preparedPlayer;
    /**
     * Completion of a chained successor that fired before its predecessor settled.
     * startPreparedPlayback replays it once that item becomes current.
     */
    public PlayerSession deferredCompletion;
    public GaplessTrack fetchingItem;
    /**
     * Handle of the download in flight. cancelDownload and release call release() on it, and
     * isFetching treats a non-null handle as fetching.
     */
    public CancelableHolder downloadHandle;
    /**
     * Completed items keyed by token. snapshot copies their values into every state snapshot.
     */
    public final LinkedHashMap completedItems = new LinkedHashMap<>();
    public final QueueRanker ranker = new QueueRanker(0);
    public final String engineId = UUID.randomUUID().toString();
    public long playerInstanceCounter = 0L;
    /**
     * Token of the prepared item whose player is attached to the current player with
     * setNextMediaPlayer. It is empty when nothing is chained.
     */
    public String chainedPlayId = "";
    public final ArrayList queue = new ArrayList<>();
    /**
     * Authorize events keyed by playId that arrived before their preload. applyHeldAuthorization
     * consumes them once the item is queued.
     */
    public final HashMap earlyAuthorizations = new HashMap<>();
    public final ArrayList handoverTransitions = new ArrayList<>();
    public volatile boolean paused = false;
    public volatile boolean released = false;
    public volatile boolean accepting = true;
    // Fence of the currently accepted ingress; 0 accepts every fence.
    public volatile long fenceId = 0L;
    public String scopeKey = "";
    // Opening runway: the first sound waits until the announced number of items is ready.
    public boolean runwayOpened = false;
    public int runwayRequired = 0;
    /**
     * Tokens counted toward the opening runway, the tokens whose started event was already
     * emitted, and the tokens now playing. setScope clears all three sets.
     */
    public final HashSet runwayReadyIds = new HashSet<>();
    public final HashSet startedIds = new HashSet<>();
    public final HashSet playingIds = new HashSet<>();
    /**
     * elapsedRealtimeNanos at which the previous item's audio actually ended. The next start
     * measures its handover gap from it, and zero means no anchor.
     */
    public long handoverAnchorNanos = 0L;
    public String handoverFromPlayId = "";
    public final Object receiptLock = new Object();
    /**
     * elapsedRealtime at which the current slot was first seen empty. -1 means the slot is
     * occupied or the timer is suspended while paused, held or not accepting.
     */
    public long emptySince = -1L;
    /**
     * Sentinel items kept for replay. onPreload stops submitting new sentinels once the pool holds
     * 8 entries, and replaySentinel cycles through the pool by sentinelReplayIndex.
     */
    public final ArrayList sentinelPool = new ArrayList<>();
    public final SingleTaskExecutor sentinelLane = new SingleTaskExecutor("gapless-sentinel-lane", 1);
    public int sentinelReplayIndex = 0;
    public long sentinelCumulativeMs = 0L;
    public boolean sentinelBudgetExhausted = false;
    /**
     * When true, sentinels may replay and the head-stuck timer is suspended. Switching it from
     * true to false stands the sentinels down.
     */
    public volatile boolean holdingPlayback = false;
    public final HandlerThread playerThread;
    public final Handler playerHandler;
    public volatile LiveSessionClient listener;
    public volatile String source;
    public final GaplessLedger ledger;
    public final PlatformEventRelay relay;
    public final ExecutorService executor;
    public final SingleTaskExecutor downloadLane;
    /**
     * Runs on its own daemon thread from construction onward. release cancels it with
     * interruption.
     */
    public final FutureTask receiptRetryTask;

    /**
     * Starts the player HandlerThread at THREAD_PRIORITY_URGENT_AUDIO and creates the receipt
     * executor and the download lane. It also starts receiptRetryTask right away, so background
     * work begins before any item arrives. A null ledger is replaced by one built from the
     * service's application context, and a null source becomes an empty string.
     */
    public LegacyGaplessEngine(
            AssistantForegroundService service,
            LiveSessionClient listener,
            String source,
            GaplessLedger ledger,
            PlatformEventRelay relay
    ) {
        Context appContext = service.getApplicationContext();
        playerThread = new HandlerThread("gapless-player", Process.THREAD_PRIORITY_URGENT_AUDIO);
        playerThread.start();
        playerHandler = new Handler(playerThread.getLooper());
        this.listener = listener;
        this.source = source != null ? source.trim() : "";
        this.ledger = ledger == null ? new GaplessLedger(appContext) : ledger;
        this.relay = relay;
        executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(6));
        downloadLane = new SingleTaskExecutor("gapless-download-lane", 1);
        receiptRetryTask = new FutureTask<>(new PollingCallable(2, this));
        Thread thread = new Thread(receiptRetryTask, "gapless-receipt-retry");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Builds the metrics record for a receipt from an item and an optional position sample. A null
     * item or sample gives empty strings, zero times and -1 measures rather than failing. Start
     * and completion times become ISO-8601 text only when they are positive, so an item that never
     * started reports an empty start time.
     */
    public static LedgerRecordData createRecord(GaplessTrack item, long duration, long completedAt,
            String callbackId, String currentId, PositionSample position
    ) {
        long startedAt = item == null ? 0L : item.startedAt;
        Downloader plan = item == null ? null : item.downloader;
        CounterSnapshot settings = item == null ? null : item.channel;
        return new LedgerRecordData(
                item == null ? "" : item.sessionId,
                callbackId, currentId,
                startedAt > 0L ? Instant.ofEpochMilli(startedAt).toString() : "",
                completedAt > 0L ? Instant.ofEpochMilli(completedAt).toString() : "",
                duration,
                item == null ? 0L : item.fileSize,
                item != null && item.hasPending,
                position == null ? -1L : position.playerPositionMs,
                position == null ? -1L : position.monotonicPlayedMs,
                position == null ? "" : position.playedMsBasis,
                plan == null ? "" : ListUtils.transitionLabel(plan.transition),
                item != null ? item.label : "",
                item == null ? -1L : item.handoverGapMs, 0L,
                item == null ? -1L : item.lastSent,
                0L,
                plan != null ? plan.boundarySilenceMs : 0L,
                settings == null ? -1L : settings.frames,
                settings == null ? -1L : settings.dropped,
                settings == null ? -1L : settings.stalls,
                settings == null ? -1L : settings.bufferMs,
                settings == null ? -1L : settings.latencyMs,
                settings != null ? settings.bytes : -1L
        );
    }

    /**
     * Returns -1 when the position is unknown, either because the player is null or because
     * getCurrentPosition throws IllegalStateException in the player's current state. Otherwise it
     * clamps the position to at least zero, so callers can treat any negative value as missing.
     */
    public static int safePosition(MediaPlayer player) {
        if (player == null) return -1;
        try {
            return Math.max(0, player.getCurrentPosition());
        } catch (IllegalStateException ignored) {
            return -1;
        }
    }

    /**
     * Estimates an item's remaining milliseconds from fileSize, falling back to expectedSize. Only
     * the current item passes forPreset=true and has time elapsed subtracted. Example: a total of
     * 4000 with 1500 elapsed gives 2500; with nothing elapsed and a sentOffset of 1000 it gives
     * 3000; if elapsed exceeds the total, the result clamps to 0.
     */
    public static long remainingDuration(GaplessTrack item, boolean forPreset) {
        if (item == null) return 0L;
        long total = item.fileSize > 0L ? item.fileSize : item.expectedSize;
        if (total <= 0L) return 0L;
        if (!forPreset) return total;

        long elapsed = item.elapsedMillis(SystemClock.elapsedRealtimeNanos());
        return Math.max(0L, total - (elapsed <= 0L ? Math.max(0L, item.sentOffset) : elapsed));
    }

    /**
     * Release errors are swallowed, so a player already in an error or released state does not
     * interrupt the caller's cleanup.
     */
    public static void releasePlayer(MediaPlayer player) {
        if (player == null) return;
        try {
            player.release();
        } catch (Exception ignored) {
        }
    }

    /**
     * Turns a pending ledger record into a completed or aborted uplink message. Played time
     * prefers actualPlayedMs and falls back to acousticMs when it is not positive. A negative
     * queue depth or tail length is passed as null, so that field is omitted. completedAt is
     * converted even when it is zero, whereas the metrics timestamps become empty text in that
     * case.
     */
    public static String serializeReceipt(PlaybackRecord record, String identityBase) throws JSONException {
        String text = GaplessLedger.extractBaseText(record, identityBase);
        LedgerRecordData metrics = new LedgerRecordData(
                record.playerInstanceId, record.callbackPlayerInstanceId,
                record.currentPlayerInstanceId,
                record.startedAtMillis > 0L ? Instant.ofEpochMilli(record.startedAtMillis).toString() : "",
                record.completedAtMillis > 0L ? Instant.ofEpochMilli(record.completedAtMillis).toString() : "",
                record.actualPlayedMs > 0L ? record.actualPlayedMs : record.acousticMs,
                record.decodedDurationMs, record.chainedStart, record.playerPositionMs,
                record.monotonicPlayedMs, record.playedMsBasis,
                record.transitionKind, record.handoverFromPlayId, record.handoverGapMs,
                record.designedBreathMs, record.underrunExcessMs, record.targetNaturalPauseMs,
                record.builtInBoundarySilenceMs, record.leadingSilenceMs, record.trailingSilenceMs,
                record.internalPauseCount, record.internalPauseP50Ms, record.internalPauseP95Ms, record.internalPauseMaxMs);
        String completedAt = Instant.ofEpochMilli(record.completedAtMillis).toString();
        if (record.completed) {
            int queueDepth = record.queueDepth;
            long tailUnplayedMs = record.tailUnplayedMs;
            return PlaybackProtocol.buildCompletedMessage(
                    record.sessionId, text, record.runId, record.sessionEpoch,
                    record.subscriberEpoch, record.playId, record.acousticMs, record.fence,
                    record.receiptId, completedAt, queueDepth >= 0 ? Integer.valueOf(queueDepth) : null,
                    tailUnplayedMs >= 0L ? Long.valueOf(tailUnplayedMs) : null, metrics);
        }
        int queueDepth = record.queueDepth;
        return PlaybackProtocol.buildAbortedMessage(
                record.sessionId, text, record.runId, record.sessionEpoch,
                record.subscriberEpoch, record.playId, record.abortReason, record.receiptId,
                completedAt, queueDepth >= 0 ? Integer.valueOf(queueDepth) : null, metrics);
    }

    /**
     * Counts the distinct runway tokens whose queued item is in phase 3 or 5 with a valid cache.
     * Example: with ready ids {a,b,c}, where a is in phase 3 with a valid cache and b is still in
     * phase 2, the result is 1. The set means a token that appears twice counts once.
     */
    public static int countReadyItems(HashSet runwayReadyIds, ArrayList playbackQueue) {
        if (runwayReadyIds == null) return 0;
        HashSet counted = new HashSet<>();
        for (int index = 0; index < playbackQueue.size(); index++) {
            GaplessTrack item = (GaplessTrack) playbackQueue.get(index);
            if (item == null || !runwayReadyIds.contains(item.token)) continue;
            boolean fetched = item.phase == 3 || item.phase == 5;
            if (!fetched || !item.isCacheValid()) continue;

            counted.add(item.token);
        }
        return counted.size();
    }

    /**
     * Counts the prepared slot, the fetching slot and the queue. Unlike queueSize, it leaves out
     * the current item.
     */
    @Override
    public final synchronized int getState() {
        return (preparedItem != null ? 1 : 0) + (fetchingItem != null ? 1 : 0) + queue.size();
    }

    @Override
    public final synchronized void setHoldingPlayback(boolean holding) {
        // Only the change from holding to not holding triggers standDownSentinel. Setting the same
        // value again, or starting to hold, only stores the flag.
        boolean recovered = holdingPlayback && !holding;
        holdingPlayback = holding;
        if (recovered) {
            standDownSentinel();
        }
    }

    @Override
    public final JSONObject snapshot(String sessionId, String runId, String trigger) throws JSONException {
        JSONObject object;
        // Copies the slots and lists while holding the engine lock and then the ledger lock,
        // always in that order. Items come out as current first, then the queue, then prepared,
        // then fetching.
        synchronized (this) {
            ArrayList items = new ArrayList<>(queue);
            GaplessTrack current = currentItem;
            if (current != null) {
                items.add(0, current);
            }
            GaplessTrack prepared = preparedItem;
            if (prepared != null) {
                items.add(prepared);
            }
            GaplessTrack fetching = fetchingItem;
            if (fetching != null) {
                items.add(fetching);
            }
            GaplessLedger mirror = ledger;
            ArrayList completed = new ArrayList<>(completedItems.values());
            synchronized (mirror) {
                object = EngineSupport.buildSnapshot(mirror, items, completed, sessionId, runId, trigger);
            }
        }
        return object;
    }

    /**
     * Handles a start that produced no evidence of native playback. It clears the current slot
     * only if this item and player still own it, marks the item phase 8 and drops its cache. It
     * then reports the abort to the ledger and relay and hands control either to an authorized
     * prepared item or to schedulePlayback.
     */
    public final void abortStalledPlayback(GaplessTrack item, MediaPlayer player) {
        cancelFallbackWatchdog(item);
        if (currentItem == item) {
            currentItem = null;
        }
        if (currentPlayer == player) {
            currentPlayer = null;
        }
        chainedPlayId = "";
        playingIds.remove(item.token);
        item.sentOffset = 0L;
        item.phase = 8;
        item.releaseCache();
        if (player != null) {
            try {
                player.release();
            } catch (Exception ignored) {
            }
        }
        String metricKey = KeyBuilder.build(new StringBuilder().append(source).append(":"), item.token, ":aborted");
        long abortedAt = System.currentTimeMillis();
        // Computed after the current slot is cleared, so the aborted item is no longer counted as
        // in a slot and the full queue size is reported.
        int queueDepth = queueDepthExcluding(item);
        GaplessTrack current = currentItem;
        reportAborted(item, "playback_stalled_without_native_start", 0L, metricKey, abortedAt, queueDepth,
                item.sessionId, current != null ? current.sessionId : "");
        if (relay != null) {
            relay.onPlaybackAborted(item, "playback_stalled_without_native_start");
        }
        Log.e(TAG, "Aborted stalled playback without native start evidence: " + item.token);
        if (preparedItem != null && preparedItem.active && !paused && accepting && isRunwayReady()) {
            startPreparedIfReady();
        } else {
            schedulePlayback();
        }
    }

    public final void abortWithReason(GaplessTrack item, String reason) {
        // Reports only items already marked ready, which startPreparedPlayback does after the
        // ledger accepts them as queued. Sentinels are skipped. Other items are aborted without
        // any receipt.
        if (item != null && item.ready && !item.isEmergency()) {
            String metricKey = KeyBuilder.build(new StringBuilder().append(source).append(":"), item.token, ":aborted");
            long abortedAt = System.currentTimeMillis();
            int queueDepth = queueDepthExcluding(item);
            reportAborted(item, reason, 0L, metricKey, abortedAt, queueDepth, item.sessionId,
                    currentItem == null ? "" : currentItem.sessionId);
        }
    }

    // An authorize that arrived before its preload is applied once the item is queued.
    public final void applyHeldAuthorization(GaplessTrack item) {
        if (earlyAuthorizations.remove(item.token) == null) return;
        StringBuilder builder;
        // The ledger decides whether the playId already finished, in which case the held authorize
        // is dropped instead of reactivating a settled item.
        if (ledger.isTerminal(item.token)) {
            builder = new StringBuilder("Discarding held authorize for already terminal playId: ");
        } else {
            item.active = true;
            builder = new StringBuilder("Applied held authorize to playId: ");
        }
        ListUtils.logWithId(builder, item.token, TAG);
    }

    /**
     * Keeps at most one start watchdog by cancelling any previous one unconditionally. Nothing is
     * armed after release or for a null item.
     */
    public final void armStartWatchdog(GaplessTrack item) {
        cancelStartWatchdog(null);
        if (item != null && !released) {
            startWatchdogItem = item;
            startWatchdog = new PlaybackTask(this, item, 1);
            playerHandler.postDelayed(startWatchdog, 8000L);
        }
    }

    // Fires a little after the expected end of the current item in case no completion arrives.
    public final void armFallbackWatchdog(GaplessTrack item) {
        // Example: a fileSize of 4000 started 1000 ms ago leaves 3000, so the task fires after
        // 4200 ms. With no known size the estimate is 6000 ms. The 200 ms floor means the delay is
        // never shorter than 1400 ms. An item with no startTime uses its whole estimate.
        cancelFallbackWatchdog(null);
        if (item == null || released || paused) return;
        long estimatedMs = item.fileSize > 0L ? item.fileSize : item.expectedSize;
        if (estimatedMs <= 0L) estimatedMs = 6_000L;
        long remainingMs = estimatedMs;
        if (item.startTime > 0L) {
            long elapsedNanos = SystemClock.elapsedRealtimeNanos() - item.startTime;
            remainingMs = Math.max(200L, remainingMs
                    - Math.max(0L, TimeUnit.NANOSECONDS.toMillis(elapsedNanos)));
        }
        fallbackItem = item;
        fallbackWatchdog = new PlaybackTask(this, item, 3);
        playerHandler.postDelayed(fallbackWatchdog, remainingMs + 1_200L);
    }

    /**
     * Gives each bound item an id of the form engineId:player:N, where N increases with every
     * bind. Ids therefore never repeat within one engine instance, and completion callbacks can be
     * matched to the binding that produced them.
     */
    public final void bindPlayerInstance(GaplessTrack item) {
        String playerInstanceId = engineId + ":player:" + (playerInstanceCounter += 1L);
        item.sessionId = GaplessTrack.trimOrEmpty(playerInstanceId);
        ListUtils.logWithId(new StringBuilder("Bound playerInstanceId=").append(playerInstanceId).append(" playId="),
                item.token, TAG);
    }

    /**
     * Before the first sound of a scope, and only when more than one item was announced, this
     * requires both that the runway set holds enough tokens and that enough of them are fetched
     * with a valid cache. Example: with 3 required and 3 ids but only 2 fetched, it returns false
     * and logs 2/3. Once runwayOpened is set it always returns true.
     */
    public final boolean isRunwayReady() {
        boolean ready = true;
        if (!runwayOpened && runwayRequired > 1) {
            ArrayList playbackQueue = new ArrayList<>();
            if (preparedItem != null) {
                playbackQueue.add(preparedItem);
            }
            if (fetchingItem != null) {
                playbackQueue.add(fetchingItem);
            }
            playbackQueue.addAll(queue);
            int required = runwayRequired;
            HashSet readyIds = runwayReadyIds;
            if (required > 1 && (readyIds == null || readyIds.size() < required
                    || countReadyItems(readyIds, playbackQueue) < required)) {
                ready = false;
            }
            if (!ready) {
                Log.i(TAG, "Holding first sound for opening runway: ready="
                        + countReadyItems(readyIds, playbackQueue) + "/" + runwayRequired);
            }
        }
        return ready;
    }

    /**
     * Clears the handle field before releasing it, so isFetching turns false at once, and then
     * drops any task still waiting in the download lane.
     */
    public final void cancelDownload() {
        CancelableHolder handle = downloadHandle;
        downloadHandle = null;
        if (handle != null) handle.release();
        downloadLane.cancelPending();
    }

    /**
     * A null owner cancels whatever watchdog is armed. A non-null owner cancels only its own
     * watchdog, so a late cleanup for one item cannot disarm another item's watchdog.
     */
    public final void cancelStartWatchdog(GaplessTrack owner) {
        PlaybackTask task = startWatchdog;
        if (task == null) return;
        if (owner != null && startWatchdogItem != null && startWatchdogItem != owner) return;
        playerHandler.removeCallbacks(task);
        startWatchdog = null;
        startWatchdogItem = null;
    }

    public final void cancelFallbackWatchdog(GaplessTrack owner) {
        PlaybackTask task = fallbackWatchdog;
        if (task == null) return;
        if (owner != null && fallbackItem != null && fallbackItem != owner) return;
        playerHandler.removeCallbacks(task);
        fallbackWatchdog = null;
        fallbackItem = null;
    }

    // Refreshes the authorization of an already known item in place.
    public final synchronized boolean acceptInteraction(PreloadPayload event, String marker) {
        // A match needs the same token and a case-insensitive equal mime type. The current item is
        // never checked. The method returns true for any match even when updateSession reports no
        // change, which tells onPreload not to create a duplicate item.
        String playId = event.playId;
        String mimeType = event.contentType;

        if (preparedItem != null && preparedItem.token.equals(playId)
                && preparedItem.mimeType.equalsIgnoreCase(mimeType)) {
            preparedItem.updateSession(marker, event.audioAuth);
            return true;
        }

        if (fetchingItem != null && fetchingItem.token.equals(playId)
                && fetchingItem.mimeType.equalsIgnoreCase(mimeType)) {
            GaplessTrack restart = fetchingItem;
            // Only a real authorization change during an active download (phase 2) restarts the
            // fetch. The download is cancelled and the item goes back to the queue at phase 1, so
            // the next fetch uses the new credential.
            if (restart.updateSession(marker, event.audioAuth) && restart.phase == 2) {
                fetchingItem = null;
                cancelDownload();
                restart.phase = 1;
                queue.remove(restart);
                queue.add(restart);
                sortQueue();
                Log.i(TAG, "Restarting fetch after audio authorization revision: " + playId);
            }
            return true;
        }

        for (int index = 0; index < queue.size(); index++) {
            GaplessTrack item = (GaplessTrack) queue.get(index);
            if (item.token.equals(playId) && item.mimeType.equalsIgnoreCase(mimeType)) {
                item.updateSession(marker, event.audioAuth);
                return true;
            }
        }
        return false;
    }

    public final void detachChainedPlayer(String playId) {
        // Acts only when the given playId is the one chained, so revoking some other item leaves
        // the current chain alone.
        if (playId == null || !playId.equals(chainedPlayId)) return;
        if (currentPlayer != null) {
            try {
                currentPlayer.setNextMediaPlayer(null);
            } catch (Exception e) {
                Log.w(TAG, "Failed detaching revoked chained player", e);
            }
        }
        chainedPlayId = "";
    }

    public final void emitStartedEvent(GaplessTrack item) {
        // startedIds.add returns false for a token already seen, so each token emits at most one
        // started event per scope. Items not yet ready and sentinels never emit one.
        if (item == null || !item.ready || item.isEmergency() || !startedIds.add(item.token)) return;

        String metricKey = KeyBuilder.build(new StringBuilder().append(source).append(":"), item.token, ":started");
        long startupMs = item.startedAt > 0L ? item.startedAt : System.currentTimeMillis();
        int queueDepth = queueDepthExcluding(item);
        LedgerRecordData metrics = createRecord(item, 0L, 0L, "", item.sessionId, null);
        executor.execute(new AiScriptTask(
                this,
                item,
                metricKey,
                startupMs,
                queueDepth,
                metrics,
                2
        ));
    }

    // Moves unauthorized prepared/fetching items back to the queue to make room.
    public final void evictUnauthorized() {
        // The prepared player is released on the player thread, and the item returns to the queue
        // at phase 1 to be fetched and prepared again once authorized.
        if (preparedItem != null && !preparedItem.active) {
            GaplessTrack pi = preparedItem;
            MediaPlayer pp = preparedPlayer;
            preparedItem = null;
            preparedPlayer = null;
            cancelStartWatchdog(pi);
            releaseHandoffPlayer();
            detachChainedPlayer(pi.token);
            if (pp != null) {
                playerHandler.post(new ReleasePlayerTask(pp, 1));
            }
            pi.phase = 1;
            queue.add(pi);
            ListUtils.logWithId(new StringBuilder("Evicted unauthorized prepared item to make room: "), pi.token, TAG);
        }
        if (fetchingItem != null && !fetchingItem.active) {
            GaplessTrack fi = fetchingItem;
            fetchingItem = null;
            cancelDownload();
            fi.phase = 1;
            queue.add(fi);
            sortQueue();
            ListUtils.logWithId(new StringBuilder("Evicted unauthorized fetching item to make room: "), fi.token, TAG);
        }
    }

    public final void failPrepared(GaplessTrack item, String reason) {
        // Acts only if the item still holds the prepared slot, so a stale failure report for an
        // item that has since moved on does nothing.
        if (item != null && preparedItem == item) {
            cancelStartWatchdog(item);
            preparedItem = null;
            releaseHandoffPlayer();
            item.releaseCache();
            abortItem(item, reason);
            schedulePlayback();
        }
    }

    public final void alertHeadStuck(GaplessTrack item) {
        String reason;
        // The reason depends only on whether the item has an asset. It then drops the item from
        // the queue, clears stuckCandidate so the next candidate is timed from scratch, and aborts
        // the item.
        if (item.asset == null) {
            reason = "head_stuck:asset_missing";
        } else {
            reason = "head_stuck:credential_stale";
        }
        Log.e(TAG, "ALERT gapless_head_stuck playId=" + item.token
                + " stuckMs=" + (SystemClock.elapsedRealtime() - stuckSince)
                + " slot0Empty=" + (currentItem == null)
                + " reason=" + reason);
        stuckCandidate = null;
        queue.remove(item);
        item.releaseCache();
        abortItem(item, reason);
    }

    public final void abortItem(GaplessTrack item, String reason) {
        if (item == null) return;
        // Marks the item phase 10 and removes it from the runway set, so the opening runway no
        // longer waits on an item that will never be ready. A null or blank reason is reported as
        // preload_failed.
        item.phase = 10;
        runwayReadyIds.remove(item.token);
        String finalReason = reason != null && !reason.trim().isEmpty() ? reason.trim() : "preload_failed";
        String metricKey = KeyBuilder.build(new StringBuilder().append(source).append(":"), item.token, ":aborted");
        long abortedAt = System.currentTimeMillis();
        int queueDepth = queueDepthExcluding(item);
        reportAborted(
                item,
                finalReason,
                0L,
                metricKey,
                abortedAt,
                queueDepth,
                item.sessionId,
                currentItem == null ? "" : currentItem.sessionId
        );
        if (relay != null) {
            PlatformEventRelay.logGaplessError(finalReason);
        }
    }

    public final void completePlayback(
            GaplessTrack item, MediaPlayer player, int playerPositionMs,
            long playerOffsetNanos, long completedAt, String callbackId,
            String currentId, boolean dedicatedSuccessor
    ) {
        // Phase 7 is what this method assigns, so a repeated completion for a settled item only
        // releases the player and records nothing twice.
        if (item.phase == 7) {
            releasePlayer(player);
            return;
        }
        cancelFallbackWatchdog(item);
        if (playerPositionMs < 0) {
            playerPositionMs = safePosition(player);
        }
        long monotonicMs = item.elapsedMillis(playerOffsetNanos);
        PositionSample position = ViewUtils.buildPositionSample(
                playerPositionMs,
                item.fileSize,
                monotonicMs,
                playerPositionMs >= 0
        );
        long actualPlayedMs = position.actualPlayedMs;
        // Only a completion that settles the current slot sets the handover anchor. The anchor is
        // moved back by the silence between the measured monotonic time and the accepted played
        // time. Example: 5200 monotonic against 5000 played puts the anchor 200 ms before the
        // callback.
        if (dedicatedSuccessor) {
            long silenceMs = Math.max(0L, monotonicMs - actualPlayedMs);
            handoverAnchorNanos = playerOffsetNanos - TimeUnit.MILLISECONDS.toNanos(silenceMs);
            handoverFromPlayId = item.token;
            handoverSource = item;
        }
        // Example: a fileSize of 6000 with 5000 played leaves 1000 unplayed. An unknown fileSize
        // gives -1, and serializeReceipt then omits the field.
        long tailUnplayedMs = item.fileSize > 0L
                ? Math.max(0L, item.fileSize - actualPlayedMs)
                : -1L;
        GaplessTrack.resetClock(completedAt);
        item.resetWatchdog(playerOffsetNanos);
        item.sentOffset = actualPlayedMs;
        item.phase = 7;
        playingIds.remove(item.token);

        // Sentinels add their played time to the replay budget and return to phase 1 inactive with
        // their cache kept, so they can be queued again. Other items drop their cache.
        if (item.isEmergency()) {
            sentinelCumulativeMs = Math.max(0L, actualPlayedMs) + sentinelCumulativeMs;
            item.active = false;
            item.phase = 1;
        } else {
            item.releaseCache();
        }

        Log.i(TAG, "Completed playback playId=" + item.token
                + " playerInstanceId=" + item.sessionId
                + " callbackPlayerInstanceId=" + callbackId
                + " currentPlayerInstanceId=" + currentId
                + " actualPlayedMs=" + actualPlayedMs
                + " playerPositionMs=" + position.playerPositionMs
                + " monotonicPlayedMs=" + position.monotonicPlayedMs
                + " playedMsBasis=" + position.playedMsBasis
                + " decodedDurationMs=" + item.fileSize
                + " startedAt=" + item.startedAt
                + " completedAt=" + completedAt
                + " queueDepth=" + queueDepthExcluding(item)
                + " chained=" + item.hasPending);

        String metricKey = KeyBuilder.build(new StringBuilder().append(source).append(":"), item.token, ":completed");
        int queueDepth = queueDepthExcluding(item);
        // Sentinel completions send no receipt and are dismissed from the ledger. Other items are
        // recorded in completedItems, and their receipt work runs on the single-thread executor in
        // submission order.
        if (item.isEmergency()) {
            ledger.dismissTerminal(item.token);
            Log.i(TAG, "Suppressing sentinel completed receipt across realtime recovery.");
        } else {
            LedgerRecordData metrics = createRecord(item, actualPlayedMs, completedAt, callbackId, currentId, position);
            completedItems.put(item.token, item);
            Executor receiptExecutor = this.executor;
            EngineStartTask startTask = new EngineStartTask(this, item, actualPlayedMs, metricKey, completedAt,
                    queueDepth, tailUnplayedMs, metrics, 1);
            SuppressedFrameLogger trackTask = new SuppressedFrameLogger(item, 1);
            CompletedFrameTask receiptTask = new CompletedFrameTask(this, item, actualPlayedMs, metricKey, completedAt,
                    queueDepth, tailUnplayedMs, metrics, 1);
            if (receiptExecutor != null) {
                receiptExecutor.execute(new PlaybackTask3(startTask, receiptTask, trackTask, 27));
            }
        }

        if (relay != null) {
            relay.onPlaybackCompleted(item);
        }
        releasePlayer(player);
    }

    /**
     * Matches on voiceKey rather than token, searching current, prepared, fetching and then the
     * queue in that order. A key that is blank after trimming finds nothing.
     */
    public final GaplessTrack findItemById(String voiceKey) {
        String normalizedKey = voiceKey.trim();
        if (normalizedKey.isEmpty()) return null;

        if (currentItem != null && normalizedKey.equals(currentItem.voiceKey)) {
            return currentItem;
        }
        if (preparedItem != null && normalizedKey.equals(preparedItem.voiceKey)) {
            return preparedItem;
        }
        if (fetchingItem != null && normalizedKey.equals(fetchingItem.voiceKey)) {
            return fetchingItem;
        }

        for (int index = 0; index < queue.size(); index++) {
            GaplessTrack item = (GaplessTrack) queue.get(index);
            if (normalizedKey.equals(item.voiceKey)) return item;
        }
        return null;
    }

    /**
     * Moves the interaction item to the end of the queue and lets sortQueue decide its final
     * place. When the item is authorized, idle_ items leave the prepared and fetching slots, so
     * the interaction item can take a slot sooner.
     */
    public final synchronized void reorderInteraction(GaplessTrack item) {
        Log.i(TAG, "Reordering interaction after current audio: " + item.token);
        applyHeldAuthorization(item);
        queue.remove(item);
        queue.add(item);
        if (item.active) {
            evictIdle();
        }
        sortQueue();
        schedulePlayback();
    }

    public final void chainNextPlayer() {
        // Chaining requires a playing current player, an authorized prepared item that has its own
        // player, and a prepared item not already chained. Repeated calls are therefore harmless.
        if (currentPlayer == null || currentItem == null || preparedPlayer == null) return;
        if (preparedItem == null || !preparedItem.active) return;
        if (preparedItem.token.equals(chainedPlayId)) return;

        GaplessTrack outgoing = preparedItem;
        GaplessTrack incoming = currentItem;
        String fromPlayId = incoming == null ? "" : incoming.token;
        Downloader plan = outgoing.downloader;
        // The transition plan is rebuilt when it is missing or was made for a different
        // predecessor, judged by comparing label with the current token.
        if (plan == null || !fromPlayId.equals(outgoing.label)) {
            plan = LiveHelpers.mergeSessionSnapshots(incoming, outgoing);
            outgoing.downloader = plan;
            outgoing.label = GaplessTrack.trimOrEmpty(fromPlayId);
        }
        if (plan.speakerChanged) {
            Log.i(TAG, "breath_plan transition=" + ListUtils.transitionLabel(plan.transition)
                    + " fromPlayId=" + currentItem.token
                    + " toPlayId=" + outgoing.token
                    + " fromVoiceRole=" + currentItem.role
                    + " toVoiceRole=" + outgoing.role
                    + " speakerChanged=" + plan.speakerChanged
                    + " recommendedBreathMs=0 designedBreathMs=0 targetNaturalPauseMs=0 builtInBoundarySilenceMs="
                    + plan.boundarySilenceMs
                    + " applyMode=provider_audio_native_chain "
                    + " measuredProfile=" + plan.measuredProfile);
        }
        // If setNextMediaPlayer fails, chainedPlayId stays empty, so startPreparedPlayback later
        // treats the item as unchained and starts it explicitly.
        try {
            currentPlayer.setNextMediaPlayer(preparedPlayer);
            chainedPlayId = outgoing.token;
            Log.i(TAG, "Chained authorized setNextMediaPlayer: " + currentItem.token + " -> " + outgoing.token);
        } catch (Exception e) {
            chainedPlayId = "";
            Log.w(TAG, "Failed setNextMediaPlayer", e);
        }
    }

    public final synchronized void startPreparedIfReady() {
        if (released || paused || !accepting || currentItem != null) return;
        if (preparedItem != null && preparedPlayer != null && preparedItem.active && isRunwayReady()) {
            startPreparedPlayback();
        }
    }

    // Replays a sentinel from the pool while realtime playback is held and nothing authorized is pending.
    public final void replaySentinel() {
        // Any authorized item that is not a sentinel, in any slot or in the queue, suppresses
        // replay. The budget is checked before a sentinel is picked.
        if (released || sentinelBudgetExhausted || !holdingPlayback || paused || !accepting) return;
        if (currentItem != null && !currentItem.isEmergency()) return;
        if (preparedItem != null && preparedItem.active && !preparedItem.isEmergency()) return;
        if (fetchingItem != null && fetchingItem.active && !fetchingItem.isEmergency()) return;
        for (int index = 0; index < queue.size(); index++) {
            GaplessTrack item = (GaplessTrack) queue.get(index);
            if (item.active && !item.isEmergency()) return;
        }
        if (currentItem == null && preparedItem == null && !sentinelPool.isEmpty()) {
            if (sentinelCumulativeMs >= SENTINEL_BUDGET_MS) {
                sentinelBudgetExhausted = true;
                Log.e(TAG, "ALERT sentinel_budget_exhausted cumulativeMs=" + sentinelCumulativeMs
                        + " action=stop_replay_and_keep_alerting");
                PlatformEventRelay eventRelay = this.relay;
                if (eventRelay != null) {
                    eventRelay.service.ioExecutor.execute(new app.sheet.TaskRunnable(4, eventRelay));
                }
                return;
            }
            // Round robin over the pool. The index advances even when the chosen sentinel has no
            // cache entry and the call returns without queuing anything.
            GaplessTrack sentinel = (GaplessTrack) sentinelPool.get(sentinelReplayIndex % sentinelPool.size());
            sentinelReplayIndex++;
            if (sentinel.cacheEntry == null) return;
            sentinel.active = true;
            sentinel.phase = 1;
            queue.add(sentinel);
            sortQueue();
            Log.w(TAG, "Sentinel replay started: " + sentinel.token + " cumulativeMs=" + sentinelCumulativeMs);
            schedulePlayback();
        }
    }

    @Override
    public final void release() {
        // Runs in three phases. First, under the lock, it marks released, cancels timers, work and
        // downloads, and takes the players out of their fields. Then it stops and releases those
        // players outside the lock. Finally, under the lock again, it drops every item's cache and
        // clears the per-scope state. The ledger is flushed afterward, and quitSafely lets
        // already-posted player releases run.
        MediaPlayer current;
        MediaPlayer prepared;
        synchronized (this) {
            released = true;
            cancelFallbackWatchdog(null);
            CallbackTask stuckTask = headStuckTask;
            if (stuckTask != null) {
                playerHandler.removeCallbacks(stuckTask);
            }
            headStuckTask = null;
            cancelStartWatchdog(null);
            releaseHandoffPlayer();
            FutureTask task = receiptRetryTask;
            if (task != null) {
                task.cancel(true);
            }
            CancelableHolder handle = downloadHandle;
            downloadHandle = null;
            if (handle != null) {
                handle.release();
            }
            SingleTaskExecutor lane = downloadLane;
            synchronized (lane) {
                lane.cancelPending();
                lane.executor.shutdownNow();
            }
            executor.shutdownNow();
            current = currentPlayer;
            prepared = preparedPlayer;
            currentPlayer = null;
            preparedPlayer = null;
            deferredCompletion = null;
        }
        if (current != null) {
            try {
                current.stop();
                current.release();
            } catch (Exception ignored) {
            }
        }
        if (prepared != null) {
            try {
                prepared.release();
            } catch (Exception ignored) {
            }
        }
        synchronized (this) {
            if (currentItem != null) {
                currentItem.releaseCache();
                currentItem = null;
            }
            if (preparedItem != null) {
                preparedItem.releaseCache();
                preparedItem = null;
            }
            if (fetchingItem != null) {
                fetchingItem.releaseCache();
                fetchingItem = null;
            }
            for (int index = 0; index < queue.size(); index++) {
                ((GaplessTrack) queue.get(index)).releaseCache();
            }
            queue.clear();
            earlyAuthorizations.clear();
            playingIds.clear();
            runwayReadyIds.clear();
            runwayRequired = 0;
        }
        try {
            ledger.flushDurably();
        } catch (Exception e) {
            Log.e(TAG, "Durable ledger release flush failed; writer remains alive", e);
        }
        playerThread.quitSafely();
    }

    public final synchronized void onCompletionCallback(
            MatchRequest owner, MediaPlayer player, int playerPositionMs,
            long playerOffsetNanos, long completedAt) {
        if (released) return;
        GaplessTrack item = owner.item;
        if (item == null) return;

        // Ownership is decided by identity of both item and player, so a callback from a player no
        // longer bound to its slot is not taken as the slot's completion.
        boolean ownsCurrent = currentItem == item && currentPlayer == player;
        boolean ownsPrepared = preparedItem == item && preparedPlayer == player;
        boolean chained = ownsPrepared && item.token.equals(chainedPlayId);
        // True when some other item is current, meaning this prepared item was started by the
        // native chain before its predecessor settled.
        boolean successor = currentItem != null && currentItem != item;
        boolean stopped = item.phase == 7 || item.phase == 8
                || item.phase == 10 || item.phase == 9;
        // 1 settle current, 2 defer chained successor, 3 settle own only, 4 ignore terminal, 5 ignore mismatch
        int action;
        // Example: a chained prepared item that finishes while its predecessor is still current
        // gets action 2. Its completion is stored and replayed after startPreparedPlayback
        // promotes it, so it is settled as current rather than out of order.
        if (!owner.matches()) {
            action = 5;
        } else if (stopped) {
            action = 4;
        } else if (ownsCurrent) {
            action = 1;
        } else if (ownsPrepared && chained && successor) {
            action = 2;
        } else {
            action = 3;
        }
        GaplessTrack predecessor = currentItem;
        String currentId = predecessor == null ? "" : predecessor.sessionId;
        Log.i(TAG, "completion_callback action="
                + (action != 1
                ? action != 2
                ? action != 3 ? action != 4 ? action != 5 ? "null" : "IGNORE_MISMATCH" : "IGNORE_TERMINAL"
                : "SETTLE_OWN_ONLY" : "DEFER_CHAINED_SUCCESSOR" : "SETTLE_CURRENT")
                + " playId=" + owner.ownerName
                + " callbackPlayerInstanceId=" + owner.text
                + " currentPlayerInstanceId=" + currentId);
        if (action == 5) {
            Log.w(TAG, "Ignoring completion from superseded player binding: " + owner.ownerName);
            // A mismatched callback releases its player only if no slot still holds that player,
            // so a live player is never released from under a slot.
            if (!ownsCurrent && !ownsPrepared
                    && player != currentPlayer
                    && player != preparedPlayer) {
                releasePlayer(player);
            }
            return;
        }
        if (action == 4) {
            if (!ownsCurrent && !ownsPrepared) {
                releasePlayer(player);
            }
            return;
        }
        if (action == 2) {
            deferredCompletion = new PlayerSession(owner, player, playerPositionMs, playerOffsetNanos, completedAt);
            Log.w(TAG, "Deferred chained successor completion until predecessor settles itself: "
                    + owner.ownerName);
            return;
        }
        if (ownsCurrent) {
            currentPlayer = null;
            currentItem = null;
        }
        if (ownsPrepared) {
            preparedPlayer = null;
            preparedItem = null;
            chainedPlayId = "";
            deferredCompletion = null;
        }
        completePlayback(item, player, playerPositionMs, playerOffsetNanos, completedAt, owner.text,
                currentId, action == 1);
        // Action 3 settles an item that held neither the current slot nor a deferred chain
        // position, so it does not start the next item.
        if (action == 3) return;
        if (preparedItem != null && preparedItem.active && !paused && accepting && isRunwayReady()) {
            startPreparedIfReady();
        } else {
            Log.i(TAG, "No authorized prepared item ready at completion (underrun or awaiting authorize)");
            schedulePlayback();
        }
    }

    @Override
    public final String engineName() {
        return "legacy";
    }

    /**
     * Aborted receipts are written to the ledger under its lock. recordAborted returns false when
     * another terminal state was recorded first, and then no frame is sent. Sentinel aborts are
     * dismissed and never produce a receipt. The outgoing frame is built on the executor.
     */
    public final void reportAborted(
            GaplessTrack item, String reason, long bytesOffset, String metricKey,
            long completedAt, int queueDepth, String outputPlayerInstanceId, String activePlayerInstanceId
    ) {
        GaplessLedger mirror = ledger;

        if (item != null && item.isEmergency()) {
            mirror.dismissTerminal(item.token);
            Log.i(TAG, "Suppressing sentinel aborted receipt across realtime recovery.");
            return;
        }

        LedgerRecordData metrics = createRecord(item, bytesOffset, completedAt, outputPlayerInstanceId,
                activePlayerInstanceId, null);
        boolean persisted;
        synchronized (mirror) {
            persisted = item != null && mirror.recordAborted(
                    item,
                    item.token,
                    reason,
                    bytesOffset,
                    item.endOffset,
                    metricKey,
                    completedAt,
                    queueDepth,
                    metrics
            );
        }
        if (!persisted) {
            ListUtils.logWithId(new StringBuilder("Suppressing aborted frame because another terminal state won: "),
                    item == null ? "" : item.token, TAG);
            return;
        }
        if (item != null && item.isEmergency()) {
            mirror.dismissTerminal(item.token);
            Log.i(TAG, "Suppressing sentinel aborted receipt across realtime recovery.");
            return;
        }

        LedgerRecordData publicMetrics = createRecord(item, bytesOffset, completedAt, outputPlayerInstanceId,
                activePlayerInstanceId, null);
        executor.execute(new GaplessFrameRunnable(
                this,
                item,
                reason,
                metricKey,
                completedAt,
                queueDepth,
                publicMetrics,
                1
        ));
    }

    @Override
    public final synchronized void seekTo(long fenceId) {
        // Zero turns off fence filtering. Any other value makes onAuthorize and onPreload ignore
        // events from other fences.
        this.fenceId = fenceId;
    }

    @Override
    public final synchronized void onAuthorize(AuthorizeEvent message) {
        if (released) return;
        String playId = message.reason;
        long fence = message.durationMs;
        // Drops authorizations from an older fence, and a terminal playId also removes any held
        // authorize for it.
        if (fenceId > 0L && fence != fenceId) {
            Log.w(TAG, "Ignoring authorize from a stale fence: " + fence);
            return;
        }
        if (ledger.isTerminal(playId)) {
            earlyAuthorizations.remove(playId);
            Log.i(TAG, "Ignoring authorize for already terminal playId: " + playId);
            return;
        }
        Log.i(TAG, "Received authorize for playId: " + playId + ", fence: " + fence);
        // The prepared item is chained right away and may start when the current slot is empty.
        // Interaction items push idle_ items out of the slots, and other items push out
        // unauthorized ones to make room.
        if (preparedItem != null && preparedItem.token.equals(playId)) {
            preparedItem.active = true;
            Log.i(TAG, "Slot 1 (prepared) is now AUTHORIZED: " + playId);
            if (preparedItem.isInteraction()) {
                evictIdle();
            }
            chainNextPlayer();
            if (currentItem == null && !paused && accepting && isRunwayReady()) {
                startPreparedIfReady();
            }
            return;
        }
        if (fetchingItem != null && fetchingItem.token.equals(playId)) {
            fetchingItem.active = true;
            Log.i(TAG, "Slot 2 (fetching) is now marked AUTHORIZED: " + playId);
            if (fetchingItem.isInteraction()) {
                evictIdle();
            } else {
                evictUnauthorized();
            }
            schedulePlayback();
            return;
        }
        for (int index = 0; index < queue.size(); index++) {
            GaplessTrack item = (GaplessTrack) queue.get(index);
            if (item.token.equals(playId)) {
                item.active = true;
                Log.i(TAG, "Queued item is now marked AUTHORIZED: " + playId);
                if (item.isInteraction()) {
                    evictIdle();
                }
                sortQueue();
                if (!item.isInteraction()) {
                    evictUnauthorized();
                }
                schedulePlayback();
                return;
            }
        }
        // No slot or queued item matches, so the authorize is held until onPreload queues the
        // item.
        earlyAuthorizations.put(playId, message);
        Log.i(TAG, "Authorize arrived before preload; held for playId: " + playId);
    }

    /**
     * Moves a fetched item into the prepared slot at phase 4 and posts its preparation to the
     * player thread. Without a cache entry, the fetching slot is simply cleared and scheduling
     * runs again.
     */
    public final synchronized void startPendingFetch() {
        GaplessTrack item = fetchingItem;
        fetchingItem = null;
        if (item != null && item.cacheEntry != null) {
            FileCacheEntry entry = item.cacheEntry;
            item.phase = 4;
            preparedItem = item;
            playerHandler.post(new PlaybackTask3(this, item, entry, 26));
            return;
        }
        schedulePlayback();
    }

    @Override
    public final synchronized void setScope(String scopeId, String runId, long sessionEpoch, long subscriberEpoch) {
        // The key joins the trimmed scope and run ids with both epochs. A change in any part
        // resets ranking, the runway, the started and playing sets and the handover anchor. Ledger
        // pruning runs on every call, whether or not the key changed.
        String key = new StringBuilder().append(scopeId == null ? "" : scopeId.trim()).append("#")
                .append(runId == null ? "" : runId.trim()).append("#").append(sessionEpoch).append("#")
                .append(subscriberEpoch).toString();
        if (!key.equals(scopeKey)) {
            ArrayList items = new ArrayList<>(queue);
            if (currentItem != null) {
                items.add(currentItem);
            }
            if (preparedItem != null) {
                items.add(preparedItem);
            }
            if (fetchingItem != null) {
                items.add(fetchingItem);
            }
            ranker.resetScope(items, scopeId == null ? "" : scopeId.trim());
            scopeKey = key;
            runwayOpened = false;
            runwayRequired = 0;
            runwayReadyIds.clear();
            startedIds.clear();
            playingIds.clear();
            handoverAnchorNanos = 0L;
            handoverFromPlayId = "";
            handoverSource = null;
        }
        int dropped = ledger.dismissUnmatched(sessionEpoch, subscriberEpoch, scopeId, runId, source);
        int retained = ledger.listPending().size();
        if (dropped > 0) {
            Log.i(TAG, "Dropped " + dropped + " foreign gapless receipts after scope change");
        }
        if (retained > 0) {
            Log.i(TAG, "Retained " + retained + " same-run gapless receipts after scope change");
        }
    }

    /**
     * Runs one scheduling pass. It promotes a fetched item to the prepared slot, picks the next
     * queued item to fetch, times the head-stuck alert, starts the prepared item when allowed, and
     * finally considers a sentinel replay. Every state change calls it again, so each pass only
     * needs to take the next step.
     */
    public final synchronized void schedulePlayback() {
        if (released) return;
        CallbackTask pendingTask = headStuckTask;
        if (pendingTask != null) {
            playerHandler.removeCallbacks(pendingTask);
        }
        headStuckTask = null;
        long now = SystemClock.elapsedRealtime();
        if (currentItem != null) {
            emptySince = -1L;
        } else if (emptySince < 0L) {
            emptySince = now;
        }
        // While paused, not accepting or holding, stuck tracking is cleared, so time spent in
        // those states never counts toward a head-stuck timeout.
        if (paused || !accepting || holdingPlayback) {
            stuckCandidate = null;
            emptySince = -1L;
        }

        // A fetched item moves to the prepared slot unless it is unauthorized while an authorized one waits.
        if (preparedItem == null && fetchingItem != null && fetchingItem.phase == 3) {
            // An unauthorized fetched item waits in the fetching slot while any authorized item
            // sits in the queue, leaving the prepared slot free for the authorized one.
            boolean authorizedWaiting = false;
            if (!fetchingItem.active) {
                for (int index = 0; index < queue.size(); index++) {
                    if (((GaplessTrack) queue.get(index)).active) {
                        authorizedWaiting = true;
                        break;
                    }
                }
            }
            if (!authorizedWaiting) {
                startPendingFetch();
            }
        }

        if (fetchingItem == null && !queue.isEmpty()) {
            ArrayList playbackQueue = queue;
            String sourceText = source;
            long nowMs = System.currentTimeMillis();
            int selected = -1;
            if (playbackQueue != null && !playbackQueue.isEmpty()) {
                // The first authorized item is fetched if it is fetchable; otherwise nothing may overtake it.
                boolean foundAuthorized = false;
                for (int index = 0; index < playbackQueue.size(); index++) {
                    GaplessTrack item = (GaplessTrack) playbackQueue.get(index);
                    if (item == null || !item.active) continue;
                    foundAuthorized = true;
                    if (item.isCacheValid() || item.isAuthorizationValid(nowMs, sourceText)) {
                        selected = index;
                    }
                    break;
                }
                if (!foundAuthorized) {
                    for (int index = 0; index < playbackQueue.size(); index++) {
                        GaplessTrack item = (GaplessTrack) playbackQueue.get(index);
                        if (item != null && (item.isCacheValid() || item.isAuthorizationValid(nowMs, sourceText))) {
                            selected = index;
                            break;
                        }
                    }
                }
            }
            // Nothing can be fetched. If an authorized head exists, it becomes the stuck candidate
            // and is timed.
            if (selected < 0) {
                GaplessTrack head = null;
                for (int index = 0; index < queue.size(); index++) {
                    GaplessTrack item = (GaplessTrack) queue.get(index);
                    if (item != null && item.active) {
                        head = item;
                        break;
                    }
                }
                if (head != null && !paused && accepting && !holdingPlayback) {
                    if (stuckCandidate != head) {
                        stuckCandidate = head;
                        stuckSince = now;
                    }
                    long since = stuckSince;
                    // Timeout is 5000 ms after the head became the candidate, shortened to 1500 ms
                    // after the current slot went empty, but never earlier than the candidate
                    // time. Example: candidate at 10000 and empty since 12000 gives min(15000,
                    // 13500) = 13500. A pass at 14000 alerts; a pass at 12500 posts a recheck in
                    // 1000 ms.
                    long timeoutAt = since + 5000L;
                    if (currentItem == null && emptySince >= 0L) {
                        timeoutAt = Math.min(timeoutAt, Math.max(since, emptySince) + 1500L);
                    }
                    if (now >= timeoutAt) {
                        alertHeadStuck(head);
                        playerHandler.post(new CallbackTask(this, 1));
                    } else {
                        headStuckTask = new CallbackTask(this, 1);
                        playerHandler.postDelayed(headStuckTask, timeoutAt - now);
                    }
                } else {
                    stuckCandidate = null;
                }
            } else {
                stuckCandidate = null;
                // The chosen index may skip earlier unauthorized items, but never skips the first
                // authorized one, because the selection loop breaks at that item.
                fetchingItem = (GaplessTrack) queue.remove(selected);
                fetchingItem.phase = 2;
                startFetch(fetchingItem);
            }
        }

        if (fetchingItem != null || queue.isEmpty()) {
            stuckCandidate = null;
        }

        if (currentItem == null && preparedItem != null && preparedItem.active && !paused && accepting
                && isRunwayReady()) {
            startPreparedIfReady();
        }
        replaySentinel();
    }

    @Override
    public final synchronized void setListener(LiveSessionClient listener) {
        if (listener != null) {
            this.listener = listener;
        }
    }

    /**
     * Example: a current item plus two queued gives a queueSize of 3. For the current item the
     * result is 2, while an item that holds no slot, or null, gets the full 3.
     */
    public final synchronized int queueDepthExcluding(GaplessTrack item) {
        int size = queueSize();
        return Math.max(0, item != null && (item == currentItem || item == preparedItem || item == fetchingItem)
                ? size - 1 : size);
    }

    @Override
    public final void onReceiptRejected(ServiceError rejection) {
        // Non-terminal rejections are ignored. receiptLock keeps this change from running while
        // flushState is sending the same pending records.
        if (!rejection.isTerminal()) return;
        synchronized (receiptLock) {
            if (ledger.rejectEntry(rejection.requestId, rejection.detail, rejection.errorCode)) {
                Log.w(TAG, "Terminal receipt rejected; replay stopped. receiptId=" + rejection.requestId
                        + " code=" + rejection.errorCode);
            }
        }
    }

    @Override
    public final synchronized void onAbortAcknowledged(AbortedAckMessage ack) {
        // The ack's reason field is used as the playId whose aborted receipt the ledger dismisses.
        ledger.dismissAborted(ack.reason);
        Log.i(TAG, "Aborted receipt acknowledged by server for playId: " + ack.reason);
    }

    /**
     * Clears the field first and releases the player on the player thread, matching where the
     * other player releases run.
     */
    public final void releaseHandoffPlayer() {
        MediaPlayer player = handoffPlayer;
        handoffPlayer = null;
        if (player == null) return;
        playerHandler.post(new ReleasePlayerTask(player, 2));
    }

    @Override
    public final synchronized void resumePlayback() {
        // The fallback watchdog is rearmed from the item's remaining time even if start throws.
        // With no current player, an authorized prepared item may start instead, or scheduling
        // runs.
        paused = false;
        if (currentPlayer != null) {
            try {
                currentPlayer.start();
                if (currentItem != null) {
                    currentItem.resumeClock(SystemClock.elapsedRealtimeNanos());
                }
            } catch (Exception ignored) {
            }
            if (currentItem != null) {
                armFallbackWatchdog(currentItem);
            }
        } else if (preparedItem != null && preparedItem.active && accepting && isRunwayReady()) {
            startPreparedIfReady();
        } else {
            schedulePlayback();
        }
    }

    @Override
    public final synchronized long remainingMs() {
        // Only the current item has elapsed time subtracted. Prepared, fetching and queued items
        // count their full estimate.
        long total = remainingDuration(currentItem, true) + remainingDuration(preparedItem, false)
                + remainingDuration(fetchingItem, false);
        for (int index = 0; index < queue.size(); index++) {
            total += remainingDuration((GaplessTrack) queue.get(index), false);
        }
        return total;
    }

    // Removes sentinels from the prepared slot and the queue once realtime playback recovered.
    public final void standDownSentinel() {
        // Not synchronized itself; setHoldingPlayback calls it while holding the lock. A sentinel
        // that is already current keeps playing. The prepared sentinel is detached, and a deferred
        // completion for its player is dropped, so it is not replayed later. Stood-down sentinels
        // return to phase 1 inactive and stay in sentinelPool.
        if (preparedItem != null && preparedItem.isEmergency()) {
            GaplessTrack pi = preparedItem;
            MediaPlayer pp = preparedPlayer;
            preparedItem = null;
            preparedPlayer = null;
            cancelStartWatchdog(pi);
            releaseHandoffPlayer();
            detachChainedPlayer(pi.token);
            PlayerSession pending = deferredCompletion;
            if (pending != null && pending.player == pp) {
                deferredCompletion = null;
            }
            if (pp != null) {
                playerHandler.post(new ReleasePlayerTask(pp, 1));
            }
            pi.phase = 1;
            pi.active = false;
            Log.i(TAG, "Sentinel stood down from prepared slot: ws_recovered");
        }
        Iterator iterator = queue.iterator();
        while (iterator.hasNext()) {
            GaplessTrack item = (GaplessTrack) iterator.next();
            if (item.isEmergency()) {
                iterator.remove();
                item.active = false;
                item.phase = 1;
            }
        }
    }

    @Override
    public final synchronized void onCredentialRefresh(ClientReadyAck refresh) {
        // Ignores refreshes for another scope, source or fence. For each entry, only the first
        // item with that playId that the ledger and refresh accept is updated.
        if (released || !EngineSupport.isCurrentScope(refresh, scopeKey, source, fenceId)) return;
        ArrayList items = new ArrayList<>(queue);
        if (currentItem != null) {
            items.add(currentItem);
        }
        if (preparedItem != null) {
            items.add(preparedItem);
        }
        if (fetchingItem != null) {
            items.add(fetchingItem);
        }
        boolean changed = false;
        for (KeyedValue entry : (List<KeyedValue>) refresh.payloadItems) {
            for (int index = 0; index < items.size(); index++) {
                GaplessTrack item = (GaplessTrack) items.get(index);
                if (item.token.equals(entry.playId)
                        && EngineSupport.acceptsCredential(item, ledger, refresh, entry.authorization)) {
                    if (item.updateSession(null, entry.authorization)) {
                        // A new credential restarts an in-flight download (phase 2) only when
                        // there is no valid cache to fall back on. A cached item keeps its slot.
                        if (!item.isCacheValid() && fetchingItem == item && item.phase == 2) {
                            fetchingItem = null;
                            cancelDownload();
                            item.phase = 1;
                            queue.remove(item);
                            queue.add(item);
                            sortQueue();
                        }
                        changed = true;
                    }
                    break;
                }
            }
        }
        if (changed) {
            schedulePlayback();
        }
    }

    @Override
    public final synchronized boolean isFetching() {
        // True when an item holds the fetching slot or a download handle remains, either of which
        // can be set without the other.
        return fetchingItem != null || downloadHandle != null;
    }

    public final void sortQueue() {
        // Every queued key is shown to the ranker before sorting, even when fewer than two items
        // leave nothing to sort.
        for (int index = 0; index < queue.size(); index++) {
            ranker.observe(((GaplessTrack) queue.get(index)).priorityKey);
        }
        if (queue.size() < 2) return;
        Collections.sort(queue, new ItemComparator(0, ranker));
    }

    /**
     * Three outcomes. A valid cache skips the download, setting phase 3 and posting the follow-up
     * to the player thread. An expired authorization sends the item back to the queue to wait for
     * a fresh credential. Otherwise the download is submitted with the current authRevision, so
     * the result can be matched to the credential that started it.
     */
    public final synchronized void startFetch(GaplessTrack item) {
        if (item.isCacheValid()) {
            item.phase = 3;
            Log.i(TAG, "Reusing validated cached audio for playId: " + item.token);
            playerHandler.post(new PlaybackTask(this, item, 4));
            return;
        }
        if (!item.isAuthorizationValid(System.currentTimeMillis(), source)) {
            if (fetchingItem == item) {
                fetchingItem = null;
            }
            item.phase = 1;
            queue.remove(item);
            queue.add(item);
            sortQueue();
            Log.w(TAG, "Waiting for fresh audio authorization: " + item.token);
            return;
        }
        long revision = item.authRevision;
        LiveSlot2 request = item.toDownloadRequest();
        CancelableHolder handle = new CancelableHolder();
        downloadHandle = handle;
        // If the lane refuses the task while this item still holds the fetching slot, the item is
        // put at the front of the queue so it keeps its turn, and the handle is cleared only if no
        // newer fetch replaced it.
        if (!downloadLane.submit(new DownloadTask(this, request, handle, item, revision), new CallbackTask(this, 2))
                && !released && fetchingItem == item) {
            if (downloadHandle == handle) {
                downloadHandle = null;
            }
            fetchingItem = null;
            item.phase = 1;
            queue.remove(item);
            queue.add(0, item);
            Log.w(TAG, "Download lane busy; requeued instead of stranding playId: " + item.token);
        }
    }

    @Override
    public final synchronized boolean attachVoice(AssistantAudioPayload binding, String marker) {
        if (released) return false;
        GaplessTrack item = findItemById(binding.audioId);
        if (item == null) return false;
        item.applyMessage(binding, marker);
        if (relay != null) {
            relay.postEvent("\u65e0\u7f1d\u64ad\u653e\u5f15\u64ce\u5df2\u63a5\u7ba1\u5f53\u524d\u8bed\u97f3",
                    item.caption, item.speaker, item.phase == 6 ? "playing" : "prepared", item.role);
        }
        return true;
    }

    /**
     * Promotes the prepared item to current. A chained player that the platform already started is
     * adopted; otherwise the player is started explicitly. The method then computes the handover
     * gap, emits the started event, opens the runway, arms the fallback watchdog and replays any
     * deferred completion.
     */
    public final synchronized void startPreparedPlayback() {
        if (preparedItem != null && preparedPlayer != null && isRunwayReady()) {
            GaplessTrack item = preparedItem;
            MediaPlayer player = preparedPlayer;
            boolean chained = item.token.equals(chainedPlayId);
            Downloader plan = item.downloader;
            // When a handover anchor exists but the item has no transition plan, one is built from
            // the item whose completion set the anchor.
            if (handoverAnchorNanos > 0L && plan == null) {
                GaplessTrack from = handoverSource;
                String fromPlayId = from == null ? "" : from.token;
                plan = item.downloader;
                if (plan == null || !fromPlayId.equals(item.label)) {
                    plan = LiveHelpers.mergeSessionSnapshots(from, item);
                    item.downloader = plan;
                    item.label = GaplessTrack.trimOrEmpty(fromPlayId);
                }
            }
            PlayerSession completion = deferredCompletion;
            // A deferred completion applies only when it belongs to this same player and item.
            // Otherwise it is ignored here and kept for its own owner.
            if (completion == null || completion.player != player || ((MatchRequest) completion.owner).item != item) {
                completion = null;
            }
            boolean playing;
            long elapsedMs;
            // Only a chained player can already be running. Its position shows how long the native
            // chain has been playing it.
            if (chained) {
                try {
                    playing = player.isPlaying();
                    elapsedMs = Math.max(0, player.getCurrentPosition());
                } catch (IllegalStateException e) {
                    elapsedMs = 0L;
                    playing = false;
                }
            } else {
                elapsedMs = 0L;
                playing = false;
            }
            if (completion != null) {
                int positionMs = completion.index;
                if (positionMs > 0) {
                    elapsedMs = Math.max(elapsedMs, positionMs);
                }
            }
            // The native chain may already have started this player on its own.
            boolean adopted = (chained && (playing || elapsedMs > 0L)) || (chained && completion != null);
            long nowMs = System.currentTimeMillis();
            if (!item.ready) {
                // The first start asks the ledger to mark the item queued. A refusal means the
                // identity is already terminal, so the item and player are discarded instead of
                // playing. Sentinels skip the ledger.
                if (!item.isEmergency() && !ledger.markQueued(item, nowMs, source)) {
                    detachChainedPlayer(item.token);
                    preparedItem = null;
                    preparedPlayer = null;
                    cancelStartWatchdog(item);
                    item.releaseCache();
                    releasePlayer(player);
                    Log.w(TAG, "Discarding prepared item because its playback identity is terminal: " + item.token);
                    schedulePlayback();
                    return;
                }
                item.ready = true;
            }
            preparedItem = null;
            preparedPlayer = null;
            cancelStartWatchdog(item);
            chainedPlayId = "";
            currentItem = item;
            currentPlayer = player;
            item.phase = 6;
            long nowNanos = SystemClock.elapsedRealtimeNanos();
            // Adopted playback with a known position is back-dated by that position. Example: at
            // 100.0 s with 300 ms elapsed, the start is 99.7 s. Adopted playback without a
            // position uses the anchor when it is valid. A fresh start uses now.
            long startNanos = handoverAnchorNanos;
            if (adopted) {
                if (elapsedMs > 0L) {
                    startNanos = nowNanos - TimeUnit.MILLISECONDS.toNanos(elapsedMs);
                } else if (startNanos <= 0L || startNanos > nowNanos) {
                    startNanos = nowNanos;
                }
            } else {
                startNanos = nowNanos;
            }
            TimeUnit unit = TimeUnit.NANOSECONDS;
            // The wall-clock start is the current time minus how far back the start lies, never
            // below 1.
            item.markStarted(startNanos,
                    Math.max(1L, nowMs - unit.toMillis(Math.max(0L, nowNanos - startNanos))), adopted);
            if (handoverAnchorNanos > 0L) {
                // Example: an anchor at 50.000 s and a start at 50.120 s give a 120 ms gap. A
                // negative gap is stored as 0.
                long gapNanos = item.startTime - handoverAnchorNanos;
                long gapMs = unit.toMillis(gapNanos);
                HandoverTransition transition = new HandoverTransition(gapMs, plan, 2);
                handoverTransitions.add(transition);
                long underrunExcessMs = transition.underrunExcessMs;
                item.handoverGapMs = Math.max(0L, gapMs);
                item.lastSent = Math.max(0L, underrunExcessMs);
                Log.i(TAG, "handover_transition fromPlayId=" + handoverFromPlayId + " toPlayId=" + item.token
                        + " transition=" + transition.transition + " gapMs=" + gapMs
                        + " designedBreathMs=0 underrunExcessMs=" + transition.underrunExcessMs
                        + " targetNaturalPauseMs=0 builtInBoundarySilenceMs=" + transition.boundarySilenceMs
                        + " gapNanos=" + gapNanos + " chained=" + adopted + " chainElapsedMs=" + elapsedMs);
                if (relay != null) {
                    relay.onHandoverTransition(item, gapMs);
                }
            }
            if (adopted) {
                playingIds.add(item.token);
                Log.i(TAG, "Adopted automatically chained playback: " + item.token);
            } else {
                try {
                    player.start();
                    playingIds.add(item.token);
                    Log.i(TAG, (chained ? "Recovered chained playback with explicit start: "
                            : "Gapless playback started: ") + item.token);
                } catch (IllegalStateException e) {
                    // A failed explicit start removes the item from the ledger's queued state,
                    // clears the current slot, and aborts the item with start_failed before
                    // rescheduling.
                    item.ready = false;
                    ledger.unqueue(item.token);
                    item.resetStart();
                    Log.e(TAG, "Failed to start player for " + item.token, e);
                    currentItem = null;
                    currentPlayer = null;
                    try {
                        player.release();
                    } catch (Exception ignored) {
                    }
                    abortItem(item, "start_failed");
                    schedulePlayback();
                    return;
                }
            }
            emitStartedEvent(item);
            // After the first sound the runway stays open for the rest of the scope, until
            // setScope resets it.
            runwayOpened = true;
            runwayRequired = 0;
            runwayReadyIds.clear();
            if (relay != null) {
                relay.onPlaybackStarted(item);
                relay.postEvent("\u6b63\u5728\u64ad\u653e\u8bed\u97f3", item.caption, item.speaker, "playing",
                        item.role);
            }
            armFallbackWatchdog(item);
            // The replay is posted instead of run inline, so it settles the item as current after
            // this synchronized method returns.
            PlayerSession pending = deferredCompletion;
            if (pending != null && pending.player == player && ((MatchRequest) pending.owner).item == item) {
                deferredCompletion = null;
                playerHandler.post(new DispatchRunnable(this, 23, pending));
            }
            schedulePlayback();
            return;
        }
        if (preparedItem != null && preparedPlayer == null) {
            Log.w(TAG, "Prepared slot has no player yet (still preparing): " + preparedItem.token);
        }
    }

    @Override
    public final synchronized void setScopeSource(String newSource) {
        // Null becomes an empty string. The source is part of each metric key and is checked when
        // authorizations are validated.
        this.source = newSource == null ? "" : newSource.trim();
    }

    @Override
    public final void flushState() {
        // Each pending record is serialized and sent, and its attempt is recorded. A record that
        // fails is skipped without stopping the rest, and the loop stops early once the engine is
        // released.
        synchronized (receiptLock) {
            for (PlaybackRecord record : (List<PlaybackRecord>) ledger.listPending()) {
                if (released) break;
                try {
                    String payload = serializeReceipt(record, source);
                    if (relay != null) {
                        relay.onUplinkFrame(payload);
                    }
                    ledger.recordAttempt(record.playId);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Pauses the current player and cancels its fallback watchdog. resumePlayback starts the
     * player again and rearms the watchdog from the time that remains.
     */
    @Override
    public final synchronized void pausePlayback() {
        paused = true;
        cancelFallbackWatchdog(currentItem);
        if (currentItem != null) {
            currentItem.resetWatchdog(SystemClock.elapsedRealtimeNanos());
        }
        if (currentPlayer != null) {
            try {
                currentPlayer.pause();
            } catch (Exception ignored) {
            }
        }
    }

    // Sends idle_ items in the prepared/fetching slots back to the queue.
    public final void evictIdle() {
        // An idle_ prepared item stays if its chained player has already begun or a completion is
        // deferred. Otherwise it goes back to the end of the queue at phase 1, and its player is
        // released on the player thread.
        if (preparedItem != null && preparedItem.type.startsWith("idle_")) {
            boolean started = false;
            if (preparedPlayer != null && preparedItem.token.equals(chainedPlayId)) {
                try {
                    boolean playing = preparedPlayer.isPlaying();
                    long positionMs = Math.max(0L, preparedPlayer.getCurrentPosition());
                    started = playing || positionMs > 0L;
                } catch (IllegalStateException ignored) {
                }
            }
            if (!started && deferredCompletion == null) {
                MediaPlayer pp = preparedPlayer;
                GaplessTrack pi = preparedItem;
                preparedItem = null;
                preparedPlayer = null;
                cancelStartWatchdog(pi);
                releaseHandoffPlayer();
                detachChainedPlayer(pi.token);
                if (pp != null) {
                    playerHandler.post(new ReleasePlayerTask(pp, 1));
                }
                pi.phase = 1;
                queue.remove(pi);
                queue.add(pi);
            }
        }
        if (fetchingItem != null && fetchingItem.type.startsWith("idle_")) {
            GaplessTrack fi = fetchingItem;
            fetchingItem = null;
            cancelDownload();
            fi.phase = 1;
            queue.remove(fi);
            queue.add(fi);
        }
    }

    @Override
    public final synchronized GaplessTrack getPreparedItem() {
        return preparedItem;
    }

    @Override
    public final synchronized void setTrackListener(RevokeError rev) {
        // A revoke is handled according to where the token sits. The current item is stopped and
        // reported with its accepted played time. A prepared item is released and reported only if
        // it was ready. Fetching and queued items are marked phase 9 with no receipt, and a queued
        // item does not trigger rescheduling.
        if (released) return;
        String token = rev.code2;
        String reason = rev.detail;
        Log.w(TAG, "Received revoke for playId: " + token + ", reason: " + reason);

        if (currentItem != null && currentItem.token.equals(token)) {
            GaplessTrack item = currentItem;
            MediaPlayer player = currentPlayer;
            cancelFallbackWatchdog(item);
            currentItem = null;
            currentPlayer = null;
            long playerOffsetNanos = SystemClock.elapsedRealtimeNanos();
            long completedAt = System.currentTimeMillis();
            int observedPositionMs = safePosition(player);
            boolean hasPosition = observedPositionMs >= 0;
            // The position is sampled before the player stops, so the reported offset reflects
            // what was actually heard.
            long acceptedMs = ViewUtils.buildPositionSample(
                    observedPositionMs,
                    item.fileSize,
                    item.elapsedMillis(playerOffsetNanos),
                    hasPosition
            ).actualPlayedMs;
            if (player != null) {
                try {
                    player.stop();
                } catch (Exception ignored) {
                }
                releasePlayer(player);
            }
            item.resetWatchdog(playerOffsetNanos);
            GaplessTrack.resetClock(completedAt);
            item.releaseCache();
            item.phase = 8;
            item.sentOffset = acceptedMs;
            reportAborted(item, reason, acceptedMs, source + ":" + token + ":aborted", completedAt,
                    queueDepthExcluding(item), item.sessionId, item.sessionId);
            if (relay != null) {
                relay.onPlaybackAborted(item, reason);
            }

            // Unlike the completion path, this does not check the runway. startPreparedIfReady
            // checks it again before starting anything.
            if (preparedItem != null && preparedItem.active && !paused && accepting) {
                startPreparedIfReady();
            } else {
                schedulePlayback();
            }
            return;
        }

        if (preparedItem != null && preparedItem.token.equals(token)) {
            GaplessTrack pi = preparedItem;
            MediaPlayer pp = preparedPlayer;
            preparedItem = null;
            preparedPlayer = null;
            cancelStartWatchdog(pi);
            releaseHandoffPlayer();
            detachChainedPlayer(pi.token);
            if (pp != null) {
                playerHandler.post(new ReleasePlayerTask(pp, 1));
            }
            pi.releaseCache();
            pi.phase = 9;
            abortWithReason(pi, reason == null ? "revoked" : reason);
            schedulePlayback();
            return;
        }

        if (fetchingItem != null && fetchingItem.token.equals(token)) {
            GaplessTrack fi = fetchingItem;
            fetchingItem = null;
            cancelDownload();
            fi.releaseCache();
            fi.phase = 9;
            schedulePlayback();
            return;
        }

        Iterator iterator = queue.iterator();
        while (iterator.hasNext()) {
            GaplessTrack item = (GaplessTrack) iterator.next();
            if (item.token.equals(token)) {
                iterator.remove();
                item.phase = 9;
                break;
            }
        }
    }

    @Override
    public final synchronized GaplessTrack getCurrentItem() {
        return currentItem;
    }

    @Override
    public final MediaPlayer getCurrentPlayer() {
        return currentPlayer;
    }

    @Override
    public final boolean isReleased() {
        return released;
    }

    @Override
    public final synchronized void onPreload(PreloadPayload payload, String marker) {
        // Steps, in order: filter by fence, ignore playIds the ledger has already started or
        // finished, refresh an item already known, send sentinels to the sentinel lane, count the
        // item toward the opening runway, and finally queue it. Interaction items take the reorder
        // path instead of being appended directly.
        if (released) return;
        if (fenceId > 0L && payload.fence != fenceId) {
            Log.w(TAG, "Ignoring preload from a stale fence: " + payload.fence);
            return;
        }
        String playId = payload.playId;
        if (!ledger.isStarted(playId) && !ledger.isTerminal(playId)) {
            if (acceptInteraction(payload, marker)) {
                Log.i(TAG, "Refreshed URL in-place for playId: " + playId);
                schedulePlayback();
                return;
            }
            GaplessTrack item = GaplessTrack.fromPreload(payload, marker);
            if (item.isEmergency()) {
                if (sentinelPool.size() >= 8) {
                    ListUtils.logWithId(new StringBuilder("Sentinel pool full, dropping: "), item.token, TAG);
                } else {
                    sentinelLane.submit(new PlaybackTask(this, item, 0), new NoopTask());
                }
                return;
            }
            if (!runwayOpened) {
                int runwaySize = payload.openingRunwaySize;
                if (runwaySize > 1) {
                    // The runway requirement only grows within a scope, taking the largest
                    // announced size. Items of type comment never count toward it.
                    runwayRequired = Math.max(runwayRequired, runwaySize);
                }
                if (runwayRequired > 1 && !"comment".equals(item.type)) {
                    runwayReadyIds.add(item.token);
                }
            }
            if (item.isInteraction()) {
                reorderInteraction(item);
                return;
            }
            queue.add(item);
            sortQueue();
            applyHeldAuthorization(item);
            schedulePlayback();
            return;
        }
        // A preload for a started or terminal playId also drops any authorize held for it, so a
        // stale authorization cannot attach to a later preload.
        earlyAuthorizations.remove(playId);
        Log.i(TAG, "Ignoring preload for already started/terminal playId: " + playId);
    }

    @Override
    public final synchronized boolean isPreparing() {
        // True while a handoff player exists or the prepared item is in phase 4, which
        // startPendingFetch assigns when it posts preparation.
        if (handoffPlayer == null) {
            if (preparedItem == null || preparedItem.phase != 4) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final synchronized void addObserver(AcceptedResult ack) {
        String playId = ack.id;
        // Records that the server accepted the terminal receipt for this playId, using the
        // ledger's setFinalMarker.
        ledger.setFinalMarker(playId);
        Log.i(TAG, "Terminal receipt accepted by server for playId: " + playId);
    }

    @Override
    public final synchronized int queueSize() {
        // Counts every occupied slot, current included, plus the queue. queueDepthExcluding
        // subtracts one from this when the item asked about holds a slot.
        return (currentItem != null ? 1 : 0) + (preparedItem != null ? 1 : 0) + (fetchingItem != null ? 1 : 0)
                + queue.size();
    }
}
