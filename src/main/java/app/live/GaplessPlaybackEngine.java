package app.live;

import app.dispatch.DispatchRunnable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import com.obtaza.ailive.AssistantForegroundService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The gapless playback engine that a subscribed frame with playbackEngine "gapless" selects. Items
 * ("carriages") move from the sorted queue through a fetching slot and a prepared slot, whose player
 * is chained behind the current one with setNextMediaPlayer, to the current slot. Player callbacks,
 * watchdogs, downloads and receipts run as the mode-0 branches of the engine task classes
 * (PlaybackTask3 kind 19, PreparedListener, PlaybackCompletionListener, PlaybackErrorListener,
 * GaplessErrorHandler, StallWatchdog, DispatchTask2 kind 8, EngineStartTask, ...); this class holds
 * the state they read and write.
 */
public final class GaplessPlaybackEngine implements AudioEngine {
    private static final String TAG = "GaplessPlaybackEngine";

    public GaplessTrack currentCarriage;
    public volatile MediaPlayer currentPlayer;
    public GaplessTrack preparedCarriage;
    public MediaPlayer preparedPlayer;
    public GaplessTrack fetchingCarriage;
    // The download ticket of the fetching carriage; a landed download with another ticket is stale.
    public SessionToken fetchTicket;
    public CancelableHolder downloadHandle;
    // The carriage a spare player is prepared for, and that player once it is ready.
    public GaplessTrack isPlaybackActive;
    public MediaPlayer sparePlayer;
    // The player that is being prepared, owned by the engine from the moment it is stored.
    public MediaPlayer cancelHandoverTimers;
    // Prepare timeout (8 s) of the carriage that is preparing.
    public GaplessTrack chainPollCarriage;
    public PlaybackEngineTask cancelScheduled;
    // Tokens whose player has started natively; the stall watchdog aborts the others at once.
    public final HashSet cancelChainPoll = new HashSet<>();
    public StallWatchdog stallWatchdog;
    public GaplessTrack watchdogTrack;
    // The pending starvation check of the queue head.
    public DeferredCallback addToDepot;
    public GaplessTrack stuckCandidate;
    public long stuckSince;
    // The queue, sorted by priority.
    public final ArrayList queueDepth = new ArrayList<>();
    // Authorizes held until a carriage's playbackNotBefore, and the delayed task per token.
    public final HashMap heldAuthorizes = new HashMap<>();
    public final HashMap buildSnapshot = new HashMap<>();
    // Offline sentinel carriages, replayed while realtime playback is held.
    public final ArrayList isLiveSwap = new ArrayList<>();
    public int sentinelReplayIndex = 0;
    public final LinkedHashMap completedReceipts = new LinkedHashMap<>();
    public final HashSet startedIds = new HashSet<>();
    public final QueueRanker ranker = new QueueRanker(0);
    public final String engineId = UUID.randomUUID().toString();
    public long playerInstanceCounter = 0L;
    public long generation = 0L;
    // An empty string means no prepared player is chained behind the current one.
    public String chainedPlayId = "";
    public PlayerSession deferredCompletion;
    public long handoverAnchorNanos = 0L;
    public GaplessTrack handoverSource;
    public volatile boolean released = false;
    public volatile boolean paused = false;
    public volatile boolean applyAuthorize = true;
    public volatile boolean holdingPlayback = false;
    public volatile long fenceId = 0L;
    public String scopeKey = "";
    public final Object receiptLock = new Object();
    public final HandlerThread playerThread;
    public final Handler handler;
    public volatile PlatformEventRelay listener;
    public volatile LiveSessionClient callbackSink;
    // The device session id the private audio and the receipts are bound to.
    public volatile String onAuthorize;
    public final GaplessLedger ledger;
    public final ExecutorService executor;
    public final ExecutorService cachedPool;
    public final SingleTaskExecutor downloadLane;
    public final FutureTask receiptRetryTask;

    public GaplessPlaybackEngine(AssistantForegroundService service, LiveSessionClient callbackSink, String source,
                                 GaplessLedger ledger, PlatformEventRelay listener) {
        playerThread = new HandlerThread("gapless-engine", Process.THREAD_PRIORITY_URGENT_AUDIO);
        playerThread.start();
        handler = new Handler(playerThread.getLooper());
        this.callbackSink = callbackSink;
        this.onAuthorize = source != null ? source.trim() : "";
        this.ledger = ledger == null ? new GaplessLedger(service.getApplicationContext()) : ledger;
        this.listener = listener;
        executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(6));
        cachedPool = Executors.newCachedThreadPool(new NamedThreadFactory(6));
        downloadLane = new SingleTaskExecutor("gapless-engine-download", 1);
        receiptRetryTask = new FutureTask<>(new PollingCallable(1, this));
        Thread thread = new Thread(receiptRetryTask, "gapless-engine-receipts");
        thread.setDaemon(true);
        thread.start();
    }

    /** -1 for a null player or one in an illegal state. */
    public static int currentPosition(MediaPlayer player) {
        if (player == null) return -1;
        try {
            return Math.max(0, player.getCurrentPosition());
        } catch (IllegalStateException ignored) {
            return -1;
        }
    }

    public static void releasePlayer(MediaPlayer player) {
        if (player == null) return;
        try {
            player.release();
        } catch (Exception ignored) {
        }
    }

    public static PlaybackAttemptLedger prepareStats(GaplessTrack track, long prepareMs) {
        PlaybackAttemptLedger stats = PlaybackAttemptLedger.ofMetric(prepareMs, "prepareMs");
        stats.putMetric(track.fileSize, "decodedMs");
        return stats;
    }

    /** Adds one segment event, with the metrics of the ledger, to the playback diagnostics log. */
    public final void recordSegment(String event, GaplessTrack track, PlaybackAttemptLedger metrics) {
        Map attributes = metrics != null && metrics.period instanceof Map ? (Map) metrics.period : Collections.emptyMap();
        synchronized (PlaybackDiagnostics.EVENTS) {
            PlaybackDiagnostics.EVENTS.recordEvent(System.currentTimeMillis(), event,
                    EventLog.sanitizeTag(track == null ? "" : track.token), new LinkedHashMap<>(attributes));
        }
    }

    /** Records the event and sends a diagnostics pack for it. */
    public final void recordDiagnostics(String reason, GaplessTrack track, PlaybackAttemptLedger metrics) {
        recordSegment(reason, track, metrics);
        PlaybackDiagnostics.trigger(track == null ? "" : track.title, reason, track == null ? "" : track.token);
    }

    public final void bindPlayerId(GaplessTrack track) {
        String playerInstanceId = engineId + ":player:" + (playerInstanceCounter += 1L);
        track.sessionId = GaplessTrack.trimOrEmpty(playerInstanceId);
    }

    public final void bumpGeneration() {
        generation++;
    }

    /** The prepare of this carriage answered: its timeout ends and the server learns what is prepared. */
    public final void registerPrepared(GaplessTrack track) {
        cancelChainPoll(track);
        recordSegment("prepared", track, null);
        if (!released && isSpareCarriage(track) && !track.isEmergency()) {
            executor.execute(new PlaybackEngineTask(this, track, 1));
        }
    }

    /** Cancels the prepare timeout; a non-null owner cancels only its own. */
    public final void cancelChainPoll(GaplessTrack owner) {
        PlaybackEngineTask task = cancelScheduled;
        if (task == null) return;
        if (owner != null && chainPollCarriage != null && chainPollCarriage != owner) return;
        handler.removeCallbacks(task);
        cancelScheduled = null;
        chainPollCarriage = null;
    }

    public final boolean isSpareCarriage(GaplessTrack track) {
        return track != null && (track == preparedCarriage || track == isPlaybackActive);
    }

    public final boolean ownsTrack(GaplessTrack track) {
        return isSpareCarriage(track);
    }

    public final boolean isChained() {
        return preparedCarriage != null && preparedCarriage.token.equals(chainedPlayId);
    }

    /** True while the engine believes its current carriage is sounding. */
    public final boolean isPlaybackActive() {
        return !released && !paused && currentCarriage != null && currentPlayer != null
                && cancelChainPoll.contains(currentCarriage.token);
    }

    /** A carriage whose player failed to prepare leaves its slot with an aborted receipt. */
    public final void dropCarriage(GaplessTrack track, String reason) {
        if (track == null) return;
        cancelChainPoll(track);
        MediaPlayer preparing = cancelHandoverTimers;
        cancelHandoverTimers = null;
        if (preparing != null) {
            handler.post(new ReleasePlayerTask(preparing, 2));
        }
        if (isPlaybackActive == track) {
            isPlaybackActive = null;
            releaseAsync(sparePlayer, track, false);
            sparePlayer = null;
        }
        if (preparedCarriage == track) {
            detachChainedPlayer(track.token);
            preparedCarriage = null;
            MediaPlayer player = preparedPlayer;
            preparedPlayer = null;
            releaseAsync(player, track, false);
        }
        track.releaseCache();
        abortCarriage(track, reason);
        lateChainWaitStart();
    }

    /** A carriage whose playback window closed before it started is dropped from wherever it waits. */
    public final void expireCarriage(GaplessTrack track, String reason) {
        if (track.phase >= 7) return;
        queueDepth.remove(track);
        if (fetchingCarriage == track) {
            fetchingCarriage = null;
            cancelDownload();
        }
        if (preparedCarriage == track || isPlaybackActive == track) {
            dropCarriage(track, reason);
            return;
        }
        track.releaseCache();
        abortCarriage(track, reason);
    }

    public final void abortCarriage(GaplessTrack track, String reason) {
        if (track == null) return;
        track.phase = 10;
        String finalReason = reason != null && !reason.trim().isEmpty() ? reason.trim() : "preload_failed";
        reportAborted(track, finalReason, 0L, System.currentTimeMillis());
        PlatformEventRelay.logGaplessError(finalReason);
    }

    /**
     * The ledger decides whether this abort wins over another terminal state; only then is the
     * aborted frame sent. Sentinels never produce receipts.
     */
    public final void reportAborted(GaplessTrack track, String reason, long playedMs, long abortedAt) {
        if (track.isEmergency()) {
            ledger.dismissTerminal(track.token);
            return;
        }
        String metricKey = onAuthorize + ":" + track.token + ":aborted";
        int depth = queueDepthExcluding(track);
        String currentId = currentCarriage == null ? "" : currentCarriage.sessionId;
        LedgerRecordData metrics = LegacyGaplessEngine.createRecord(track, playedMs, abortedAt, track.sessionId, currentId, null);
        boolean persisted;
        synchronized (ledger) {
            persisted = ledger.recordAborted(track, track.token, reason, playedMs, track.endOffset, metricKey, abortedAt,
                    depth, metrics);
        }
        if (!persisted) {
            Log.i(TAG, "Suppressing aborted frame because another terminal state won: " + track.token);
            return;
        }
        executor.execute(new GaplessFrameRunnable(this, track, reason, metricKey, abortedAt, depth, metrics, 0));
    }

    public final void detachChainedPlayer(String playId) {
        if (playId == null || !playId.equals(chainedPlayId)) return;
        if (currentPlayer != null) {
            try {
                currentPlayer.setNextMediaPlayer(null);
            } catch (Exception e) {
                Log.w(TAG, "Failed detaching chained player", e);
            }
        }
        chainedPlayId = "";
    }

    /**
     * Chains the authorized prepared player behind the current one, so that it starts natively the
     * moment the current one ends. With rechain false a player that is already chained stays so.
     */
    public final void socketConnected(boolean rechain) {
        if (currentPlayer == null || currentCarriage == null || preparedPlayer == null) return;
        if (preparedCarriage == null || !preparedCarriage.active) return;
        if (!rechain && preparedCarriage.token.equals(chainedPlayId)) return;
        try {
            currentPlayer.setNextMediaPlayer(preparedPlayer);
            chainedPlayId = preparedCarriage.token;
            Log.i(TAG, "Chained setNextMediaPlayer: " + currentCarriage.token + " -> " + preparedCarriage.token);
        } catch (Exception e) {
            chainedPlayId = "";
            Log.w(TAG, "Failed setNextMediaPlayer", e);
        }
    }

    public final void releaseAsync(MediaPlayer player, GaplessTrack track, boolean afterLostCompletion) {
        if (player == null) return;
        new PlaybackTask3(this, new ReleasePlayerTask2(this, player, afterLostCompletion, track,
                SystemClock.uptimeMillis(), track == null ? "" : track.token), player, 18).run();
    }

    public final void cancelDownload() {
        CancelableHolder handle = downloadHandle;
        downloadHandle = null;
        fetchTicket = null;
        if (handle != null) handle.release();
        downloadLane.cancelPending();
    }

    public final void sortQueue() {
        for (int index = 0; index < queueDepth.size(); index++) {
            ranker.observe(((GaplessTrack) queueDepth.get(index)).priorityKey);
        }
        if (queueDepth.size() < 2) return;
        Collections.sort(queueDepth, new ItemComparator(0, ranker));
    }

    /**
     * One scheduling pass: a fetched carriage moves to the prepared slot and is prepared, the next
     * fetchable queued carriage starts downloading, and a prepared authorized carriage starts when
     * nothing is current.
     */
    public final synchronized void lateChainWaitStart() {
        if (released) return;
        if (paused || !applyAuthorize || holdingPlayback) {
            stuckCandidate = null;
        }
        if (preparedCarriage == null && fetchingCarriage != null && fetchingCarriage.phase == 3) {
            GaplessTrack track = fetchingCarriage;
            fetchingCarriage = null;
            track.phase = 4;
            preparedCarriage = track;
            handler.post(new PlaybackTask3(this, track, track.cacheEntry, 19));
        }
        if (fetchingCarriage == null && !queueDepth.isEmpty()) {
            long nowMs = System.currentTimeMillis();
            int selected = -1;
            GaplessTrack head = null;
            for (int index = 0; index < queueDepth.size(); index++) {
                GaplessTrack track = (GaplessTrack) queueDepth.get(index);
                if (head == null && track.active) head = track;
                if (track.isCacheValid() || track.isAuthorizationValid(nowMs, onAuthorize)) {
                    // Nothing overtakes an authorized head that cannot be fetched yet.
                    if (head == null || head == track) selected = index;
                    break;
                }
                if (head != null) break;
            }
            if (selected >= 0) {
                stuckCandidate = null;
                fetchingCarriage = (GaplessTrack) queueDepth.remove(selected);
                fetchingCarriage.phase = 2;
                startFetch(fetchingCarriage);
            } else if (head != null && !paused && applyAuthorize && !holdingPlayback) {
                if (stuckCandidate != head) {
                    stuckCandidate = head;
                    stuckSince = SystemClock.elapsedRealtime();
                    addToDepot = new DeferredCallback(this, stuckSince, 0);
                    handler.postDelayed(addToDepot, 5000L);
                }
            }
        }
        if (currentCarriage == null && preparedCarriage != null && preparedCarriage.active && !paused && applyAuthorize) {
            leadMs();
        }
        replaySentinel();
    }

    /** The queue head has waited 5 s for a usable authorization: it is aborted so the rest can play. */
    public final void checkStarvation(long since) {
        GaplessTrack head = stuckCandidate;
        if (head == null || since != stuckSince || paused || holdingPlayback || !queueDepth.contains(head)) return;
        Log.e(TAG, "ALERT gapless_head_stuck playId=" + head.token + " stuckMs=" + (SystemClock.elapsedRealtime() - since));
        stuckCandidate = null;
        queueDepth.remove(head);
        head.releaseCache();
        abortCarriage(head, head.asset == null ? "head_stuck:asset_missing" : "head_stuck:credential_stale");
        handler.post(new LifecycleTask(this, 0));
    }

    public final synchronized void processPending() {
        lateChainWaitStart();
    }

    /** Runs when the download lane is done with a task: a locked scheduling pass on the engine thread. */
    public final void processDeferred() {
        if (!released) handler.post(new LifecycleTask(this, 1));
    }

    public final synchronized void startFetch(GaplessTrack track) {
        if (track.isCacheValid()) {
            track.phase = 3;
            fetchingCarriage = track;
            handler.post(new LifecycleTask(this, 1));
            return;
        }
        if (!track.isAuthorizationValid(System.currentTimeMillis(), onAuthorize)) {
            if (fetchingCarriage == track) fetchingCarriage = null;
            track.phase = 1;
            queueDepth.remove(track);
            queueDepth.add(track);
            sortQueue();
            Log.w(TAG, "Waiting for fresh audio authorization: " + track.token);
            return;
        }
        SessionToken ticket = new SessionToken(SystemClock.elapsedRealtime(), track.token, track.authRevision, true);
        CancelableHolder handle = new CancelableHolder();
        fetchTicket = ticket;
        downloadHandle = handle;
        if (!downloadLane.submit(new DispatchTask2(this, track.toDownloadRequest(), handle, ticket, 8), new LifecycleTask(this, 2))) {
            fetchTicket = null;
            downloadHandle = null;
            fetchingCarriage = null;
            track.phase = 1;
            queueDepth.remove(track);
            queueDepth.add(0, track);
            Log.w(TAG, "Download lane busy; requeued playId: " + track.token);
        }
    }

    public final void onDownloadLanded(SessionToken ticket, FileCacheEntry entry) {
        GaplessTrack track = fetchingCarriage;
        if (released || ticket != fetchTicket || track == null || ticket.sequence != track.authRevision) {
            if (entry != null) entry.deleteFile();
            return;
        }
        fetchTicket = null;
        downloadHandle = null;
        track.cacheEntry = entry;
        track.phase = 3;
        lateChainWaitStart();
    }

    public final void onDownloadFailed(SessionToken ticket, Exception error) {
        GaplessTrack track = fetchingCarriage;
        if (released || ticket != fetchTicket || track == null) return;
        fetchTicket = null;
        downloadHandle = null;
        fetchingCarriage = null;
        ServiceException serviceError = error instanceof ServiceException ? (ServiceException) error : null;
        if (serviceError != null && serviceError.silent) {
            // A transient failure puts the carriage back in the queue to be fetched again.
            track.phase = 1;
            queueDepth.add(track);
            sortQueue();
            Log.w(TAG, "Download failed, requeued: " + track.token);
        } else {
            abortCarriage(track, serviceError == null ? "download_failed" : serviceError.action);
        }
        lateChainWaitStart();
    }

    /**
     * Makes the prepared carriage current. A player that the native chain already started is
     * adopted; any other is started here. The start is committed in the ledger once per carriage.
     */
    public final synchronized void leadMs() {
        GaplessTrack track = preparedCarriage;
        MediaPlayer player = preparedPlayer;
        if (track == null || player == null) return;
        boolean chained = track.token.equals(chainedPlayId);
        PlayerSession completion = deferredCompletion;
        if (completion == null || completion.player != player || ((MatchRequest) completion.owner).item != track) {
            completion = null;
        }
        boolean playing = false;
        long elapsedMs = 0L;
        if (chained) {
            try {
                playing = player.isPlaying();
                elapsedMs = Math.max(0, player.getCurrentPosition());
            } catch (IllegalStateException ignored) {
            }
        }
        if (completion != null && completion.index > 0) {
            elapsedMs = Math.max(elapsedMs, completion.index);
        }
        boolean adopted = chained && (playing || elapsedMs > 0L || completion != null);
        long nowMs = System.currentTimeMillis();
        if (!track.ready) {
            if (!track.isEmergency() && !ledger.markQueued(track, nowMs, onAuthorize)) {
                detachChainedPlayer(track.token);
                preparedCarriage = null;
                preparedPlayer = null;
                track.releaseCache();
                releaseAsync(player, track, false);
                Log.w(TAG, "Discarding prepared carriage because its playback identity is terminal: " + track.token);
                lateChainWaitStart();
                return;
            }
            track.ready = true;
        }
        preparedCarriage = null;
        preparedPlayer = null;
        chainedPlayId = "";
        currentCarriage = track;
        currentPlayer = player;
        track.phase = 6;
        long nowNanos = SystemClock.elapsedRealtimeNanos();
        long startNanos = nowNanos;
        if (adopted && elapsedMs > 0L) {
            startNanos = nowNanos - TimeUnit.MILLISECONDS.toNanos(elapsedMs);
        } else if (adopted && handoverAnchorNanos > 0L && handoverAnchorNanos <= nowNanos) {
            startNanos = handoverAnchorNanos;
        }
        track.markStarted(startNanos, Math.max(1L, nowMs - TimeUnit.NANOSECONDS.toMillis(nowNanos - startNanos)), adopted);
        if (handoverAnchorNanos > 0L) {
            long gapMs = Math.max(0L, TimeUnit.NANOSECONDS.toMillis(track.startTime - handoverAnchorNanos));
            track.handoverGapMs = gapMs;
            handoverAnchorNanos = 0L;
            if (listener != null) listener.onHandoverTransition(track, gapMs);
        }
        if (adopted) {
            cancelChainPoll.add(track.token);
            Log.i(TAG, "Adopted natively chained playback: " + track.token);
        } else {
            try {
                player.start();
                cancelChainPoll.add(track.token);
                Log.i(TAG, "Gapless playback started: " + track.token);
            } catch (IllegalStateException e) {
                track.ready = false;
                ledger.unqueue(track.token);
                track.resetStart();
                currentCarriage = null;
                currentPlayer = null;
                releasePlayer(player);
                abortCarriage(track, "start_failed");
                lateChainWaitStart();
                return;
            }
        }
        emitStarted(track);
        if (listener != null) {
            listener.onPlaybackStarted(track);
            listener.postEvent("\u6b63\u5728\u64ad\u653e\u8bed\u97f3", track.caption, track.speaker, "playing", track.role);
        }
        armStallWatchdog(track);
        // A completion parked for this player is replayed only now that it is current.
        PlayerSession pending = deferredCompletion;
        if (pending != null && pending.player == player && ((MatchRequest) pending.owner).item == track) {
            deferredCompletion = null;
            handler.post(new DispatchRunnable(this, 16, pending));
        }
        lateChainWaitStart();
    }

    public final void emitStarted(GaplessTrack track) {
        if (!track.ready || track.isEmergency() || !startedIds.add(track.token)) return;
        LedgerRecordData metrics = LegacyGaplessEngine.createRecord(track, 0L, 0L, "", track.sessionId, null);
        executor.execute(new AiScriptTask(this, track, onAuthorize + ":" + track.token + ":started",
                track.startedAt > 0L ? track.startedAt : System.currentTimeMillis(), queueDepthExcluding(track), metrics, 1));
    }

    /** Fires a little after the expected end of the current carriage in case no completion arrives. */
    public final void armStallWatchdog(GaplessTrack track) {
        cancelStallWatchdog();
        if (track == null || released || paused) return;
        long expectedMs = track.fileSize > 0L ? track.fileSize : track.expectedSize;
        if (expectedMs <= 0L) expectedMs = 6_000L;
        long remainingMs = Math.max(200L, expectedMs - track.elapsedMillis(SystemClock.elapsedRealtimeNanos()));
        watchdogTrack = track;
        stallWatchdog = new StallWatchdog(this, track, currentPosition(currentPlayer), SystemClock.elapsedRealtimeNanos(), 0L);
        handler.postDelayed(stallWatchdog, remainingMs + 1_200L);
    }

    public final void cancelStallWatchdog() {
        StallWatchdog watchdog = stallWatchdog;
        stallWatchdog = null;
        watchdogTrack = null;
        if (watchdog != null) handler.removeCallbacks(watchdog);
    }

    /** The current player never started natively: the carriage is aborted and playback moves on. */
    public final void abortStalled(GaplessTrack track, MediaPlayer player) {
        cancelStallWatchdog();
        if (currentCarriage == track) currentCarriage = null;
        if (currentPlayer == player) currentPlayer = null;
        chainedPlayId = "";
        cancelChainPoll.remove(track.token);
        track.phase = 8;
        track.releaseCache();
        releaseAsync(player, track, false);
        reportAborted(track, "playback_stalled_without_native_start", 0L, System.currentTimeMillis());
        if (listener != null) listener.onPlaybackAborted(track, "playback_stalled_without_native_start");
        lateChainWaitStart();
    }

    /** The player ran past its end without a completion callback: the carriage is settled as completed. */
    public final void logLostCompletion(GaplessTrack track, MediaPlayer player, String reason, String detail) {
        Log.w(TAG, "lost_completion reason=" + reason + " playId=" + track.token + " " + detail);
        cancelStallWatchdog();
        if (currentCarriage == track) currentCarriage = null;
        if (currentPlayer == player) currentPlayer = null;
        String currentId = track.sessionId;
        boolean chained = preparedCarriage != null && preparedCarriage.token.equals(chainedPlayId);
        completePlayback(track, player, -1, SystemClock.elapsedRealtimeNanos(), System.currentTimeMillis(), currentId,
                currentId, chained, true);
        if (preparedCarriage != null && preparedCarriage.active && !paused && applyAuthorize) {
            leadMs();
        } else {
            lateChainWaitStart();
        }
    }

    /**
     * A completion from the current player settles it and starts the prepared carriage; a chained
     * successor that reports before its predecessor settled is parked; a superseded binding only
     * releases its player.
     */
    public final synchronized void lateChainLinkedId(MatchRequest owner, MediaPlayer player, int positionMs,
                                                     long completedNanos, long completedAt) {
        if (released) return;
        GaplessTrack track = owner.item;
        if (track == null) return;
        boolean ownsCurrent = currentCarriage == track && currentPlayer == player;
        boolean ownsPrepared = preparedCarriage == track && preparedPlayer == player;
        if (!owner.matches() || track.phase == 7 || track.phase == 8 || track.phase == 9 || track.phase == 10) {
            if (!ownsCurrent && !ownsPrepared && player != currentPlayer && player != preparedPlayer) {
                releasePlayer(player);
            }
            return;
        }
        if (ownsPrepared && track.token.equals(chainedPlayId) && currentCarriage != null && currentCarriage != track) {
            deferredCompletion = new PlayerSession(owner, player, positionMs, completedNanos, completedAt);
            return;
        }
        String currentId = currentCarriage == null ? "" : currentCarriage.sessionId;
        if (ownsCurrent) {
            currentCarriage = null;
            currentPlayer = null;
            cancelStallWatchdog();
        }
        if (ownsPrepared) {
            preparedCarriage = null;
            preparedPlayer = null;
            chainedPlayId = "";
            deferredCompletion = null;
        }
        completePlayback(track, player, positionMs, completedNanos, completedAt, owner.text, currentId, ownsCurrent, false);
        if (!ownsCurrent) return;
        if (preparedCarriage != null && preparedCarriage.active && !paused && applyAuthorize) {
            leadMs();
        } else {
            lateChainWaitStart();
        }
    }

    public final void completePlayback(GaplessTrack track, MediaPlayer player, int positionMs, long completedNanos,
                                       long completedAt, String callbackId, String currentId, boolean handover,
                                       boolean lostCompletion) {
        if (positionMs < 0) positionMs = currentPosition(player);
        PositionSample position = ViewUtils.measurePlaybackSimple(positionMs, track.fileSize,
                track.elapsedMillis(completedNanos), positionMs >= 0);
        long playedMs = position.actualPlayedMs;
        if (handover) {
            handoverAnchorNanos = completedNanos;
            handoverSource = track;
        }
        track.resetWatchdog(completedNanos);
        track.sentOffset = playedMs;
        track.phase = 7;
        cancelChainPoll.remove(track.token);
        if (track.isEmergency()) {
            track.active = false;
            track.phase = 1;
            ledger.dismissTerminal(track.token);
        } else {
            track.releaseCache();
            String metricKey = onAuthorize + ":" + track.token + ":completed";
            int depth = queueDepthExcluding(track);
            long tailUnplayedMs = track.fileSize > 0L ? Math.max(0L, track.fileSize - playedMs) : -1L;
            LedgerRecordData metrics = LegacyGaplessEngine.createRecord(track, playedMs, completedAt, callbackId, currentId, position);
            completedReceipts.put(track.token, track);
            executor.execute(new PlaybackTask3(
                    new EngineStartTask(this, track, playedMs, metricKey, completedAt, depth, tailUnplayedMs, metrics, 0),
                    new CompletedFrameTask(this, track, playedMs, metricKey, completedAt, depth, tailUnplayedMs, metrics, 0),
                    new SuppressedFrameLogger(track, 0), 20));
        }
        if (listener != null) executor.execute(new PlaybackEngineTask(this, track, 0));
        Log.i(TAG, "Completed playback playId=" + track.token + " playedMs=" + playedMs);
        releaseAsync(player, track, lostCompletion);
    }

    public final synchronized int queueDepthExcluding(GaplessTrack track) {
        int size = queueSize();
        return Math.max(0, track != null && (track == currentCarriage || track == preparedCarriage
                || track == fetchingCarriage) ? size - 1 : size);
    }

    /** Replays an offline sentinel while realtime playback is held and nothing authorized waits. */
    public final void replaySentinel() {
        if (released || !holdingPlayback || paused || isLiveSwap.isEmpty()) return;
        if (currentCarriage != null || preparedCarriage != null || fetchingCarriage != null) return;
        for (int index = 0; index < queueDepth.size(); index++) {
            if (((GaplessTrack) queueDepth.get(index)).active) return;
        }
        GaplessTrack sentinel = (GaplessTrack) isLiveSwap.get(sentinelReplayIndex++ % isLiveSwap.size());
        if (sentinel.cacheEntry == null) return;
        sentinel.active = true;
        sentinel.phase = 3;
        fetchingCarriage = sentinel;
        handler.post(new LifecycleTask(this, 1));
    }

    /** Resends every receipt the ledger still holds. */
    @Override
    public final void flushState() {
        synchronized (receiptLock) {
            for (PlaybackRecord record : (List<PlaybackRecord>) ledger.listPending()) {
                if (released) break;
                try {
                    String payload = LegacyGaplessEngine.serializeReceipt(record, onAuthorize);
                    if (listener != null) listener.onUplinkFrame(payload);
                    ledger.recordAttempt(record.playId);
                } catch (Exception ignored) {
                }
            }
        }
    }

    @Override
    public final synchronized int getState() {
        return (preparedCarriage != null ? 1 : 0) + (fetchingCarriage != null ? 1 : 0) + queueDepth.size();
    }

    @Override
    public final synchronized void setHoldingPlayback(boolean holding) {
        boolean recovered = holdingPlayback && !holding;
        holdingPlayback = holding;
        if (recovered) {
            // Sentinels leave the queue once realtime playback is back.
            Iterator iterator = queueDepth.iterator();
            while (iterator.hasNext()) {
                GaplessTrack track = (GaplessTrack) iterator.next();
                if (track.isEmergency()) {
                    iterator.remove();
                    track.active = false;
                    track.phase = 1;
                }
            }
        }
        lateChainWaitStart();
    }

    @Override
    public final JSONObject snapshot(String sessionId, String runId, String trigger) throws JSONException {
        synchronized (this) {
            ArrayList items = new ArrayList<>(queueDepth);
            if (currentCarriage != null) items.add(0, currentCarriage);
            if (preparedCarriage != null) items.add(preparedCarriage);
            if (fetchingCarriage != null) items.add(fetchingCarriage);
            ArrayList completed = new ArrayList<>(completedReceipts.values());
            synchronized (ledger) {
                return EngineSupport.buildSnapshot(ledger, items, completed, sessionId, runId, trigger);
            }
        }
    }

    @Override
    public final synchronized void setScope(String scopeId, String runId, long sessionEpoch, long subscriberEpoch) {
        String key = (scopeId == null ? "" : scopeId.trim()) + "#" + (runId == null ? "" : runId.trim()) + "#"
                + sessionEpoch + "#" + subscriberEpoch;
        if (!key.equals(scopeKey)) {
            ArrayList items = new ArrayList<>(queueDepth);
            if (currentCarriage != null) items.add(currentCarriage);
            if (preparedCarriage != null) items.add(preparedCarriage);
            if (fetchingCarriage != null) items.add(fetchingCarriage);
            ranker.resetScope(items, scopeId == null ? "" : scopeId.trim());
            scopeKey = key;
            startedIds.clear();
            handoverAnchorNanos = 0L;
            handoverSource = null;
        }
        ledger.dismissUnmatched(sessionEpoch, subscriberEpoch, scopeId, runId, onAuthorize);
    }

    /** Flags first, so late callbacks see released; then the players, caches and threads go. */
    @Override
    public final void release() {
        MediaPlayer current;
        MediaPlayer prepared;
        MediaPlayer spare;
        synchronized (this) {
            released = true;
            cancelStallWatchdog();
            cancelChainPoll(null);
            if (addToDepot != null) handler.removeCallbacks(addToDepot);
            addToDepot = null;
            for (Object task : buildSnapshot.values()) handler.removeCallbacks((Runnable) task);
            buildSnapshot.clear();
            receiptRetryTask.cancel(true);
            cancelDownload();
            synchronized (downloadLane) {
                downloadLane.executor.shutdownNow();
            }
            executor.shutdownNow();
            current = currentPlayer;
            prepared = preparedPlayer;
            spare = sparePlayer;
            MediaPlayer preparing = cancelHandoverTimers;
            if (preparing != null && preparing != prepared && preparing != spare) releasePlayer(preparing);
            currentPlayer = null;
            preparedPlayer = null;
            sparePlayer = null;
            cancelHandoverTimers = null;
            deferredCompletion = null;
        }
        if (current != null) {
            try {
                current.stop();
            } catch (Exception ignored) {
            }
        }
        releasePlayer(current);
        releasePlayer(prepared);
        releasePlayer(spare);
        synchronized (this) {
            ArrayList items = new ArrayList<>(queueDepth);
            items.add(currentCarriage);
            items.add(preparedCarriage);
            items.add(fetchingCarriage);
            for (Object item : items) {
                if (item != null) ((GaplessTrack) item).releaseCache();
            }
            currentCarriage = preparedCarriage = fetchingCarriage = isPlaybackActive = null;
            queueDepth.clear();
            heldAuthorizes.clear();
            cancelChainPoll.clear();
        }
        cachedPool.shutdown();
        try {
            ledger.flushDurably();
        } catch (Exception e) {
            Log.e(TAG, "Durable ledger release flush failed", e);
        }
        playerThread.quitSafely();
    }

    @Override
    public final String engineName() {
        return "gapless";
    }

    @Override
    public final synchronized void seekTo(long fenceId) {
        this.fenceId = fenceId;
    }

    @Override
    public final synchronized long remainingMs() {
        long total = LegacyGaplessEngine.remainingDuration(currentCarriage, true)
                + LegacyGaplessEngine.remainingDuration(preparedCarriage, false)
                + LegacyGaplessEngine.remainingDuration(fetchingCarriage, false);
        for (int index = 0; index < queueDepth.size(); index++) {
            total += LegacyGaplessEngine.remainingDuration((GaplessTrack) queueDepth.get(index), false);
        }
        return total;
    }

    @Override
    public final synchronized boolean isFetching() {
        return fetchingCarriage != null || downloadHandle != null;
    }

    @Override
    public final synchronized boolean attachVoice(AssistantAudioPayload payload, String marker) {
        if (released) return false;
        GaplessTrack track = findCarriage(payload.audioId);
        if (track == null) return false;
        track.applyMessage(payload, marker);
        if (listener != null) {
            listener.postEvent("\u65e0\u7f1d\u64ad\u653e\u5f15\u64ce\u5df2\u63a5\u7ba1\u5f53\u524d\u8bed\u97f3",
                    track.caption, track.speaker, track.phase == 6 ? "playing" : "prepared", track.role);
        }
        return true;
    }

    public final GaplessTrack findCarriage(String voiceKey) {
        String key = voiceKey == null ? "" : voiceKey.trim();
        if (key.isEmpty()) return null;
        ArrayList items = new ArrayList<>(queueDepth);
        items.add(0, fetchingCarriage);
        items.add(0, preparedCarriage);
        items.add(0, currentCarriage);
        for (Object item : items) {
            if (item != null && key.equals(((GaplessTrack) item).voiceKey)) return (GaplessTrack) item;
        }
        return null;
    }

    @Override
    public final synchronized void setScopeSource(String source) {
        this.onAuthorize = source == null ? "" : source.trim();
    }

    /** Holds the output: the current player pauses and its watchdog stops. */
    @Override
    public final synchronized void pausePlayback() {
        paused = true;
        cancelStallWatchdog();
        if (currentCarriage != null) currentCarriage.resetWatchdog(SystemClock.elapsedRealtimeNanos());
        if (currentPlayer != null) {
            try {
                currentPlayer.pause();
            } catch (Exception ignored) {
            }
        }
    }

    /** Releases the output again. */
    @Override
    public final synchronized void resumePlayback() {
        paused = false;
        if (currentPlayer != null) {
            try {
                currentPlayer.start();
                if (currentCarriage != null) currentCarriage.resumeClock(SystemClock.elapsedRealtimeNanos());
            } catch (Exception ignored) {
            }
            armStallWatchdog(currentCarriage);
        } else {
            lateChainWaitStart();
        }
    }

    @Override
    public final synchronized GaplessTrack getCurrentItem() {
        return currentCarriage;
    }

    @Override
    public final synchronized GaplessTrack getPreparedItem() {
        return preparedCarriage;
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
    public final synchronized boolean isPreparing() {
        return cancelHandoverTimers != null || (preparedCarriage != null && preparedCarriage.phase == 4);
    }

    @Override
    public final synchronized void addObserver(AcceptedResult ack) {
        ledger.setFinalMarker(ack.id);
    }

    @Override
    public final void onReceiptRejected(ServiceError rejection) {
        if (!rejection.isTerminal()) return;
        synchronized (receiptLock) {
            ledger.rejectEntry(rejection.requestId, rejection.detail, rejection.errorCode);
        }
    }

    @Override
    public final synchronized void setListener(LiveSessionClient listener) {
        if (listener != null) callbackSink = listener;
    }

    @Override
    public final synchronized void onCredentialRefresh(ClientReadyAck refresh) {
        if (released || !EngineSupport.isCurrentScope(refresh, scopeKey, onAuthorize, fenceId)) return;
        ArrayList items = new ArrayList<>(queueDepth);
        if (currentCarriage != null) items.add(currentCarriage);
        if (preparedCarriage != null) items.add(preparedCarriage);
        if (fetchingCarriage != null) items.add(fetchingCarriage);
        boolean changed = false;
        for (KeyedValue entry : (List<KeyedValue>) refresh.payloadItems) {
            for (Object item : items) {
                GaplessTrack track = (GaplessTrack) item;
                if (track.token.equals(entry.playId) && EngineSupport.acceptsCredential(track, ledger, refresh, entry.authorization)) {
                    changed |= track.updateSession(null, entry.authorization);
                    break;
                }
            }
        }
        if (changed) lateChainWaitStart();
    }

    /**
     * A revoke stops the current carriage (reported with what was played), drops the prepared or
     * fetching one, or takes it out of the queue.
     */
    @Override
    public final synchronized void setTrackListener(RevokeError revoke) {
        if (released) return;
        String token = revoke.code2;
        String reason = revoke.detail == null ? "revoked" : revoke.detail;
        if (currentCarriage != null && currentCarriage.token.equals(token)) {
            GaplessTrack track = currentCarriage;
            MediaPlayer player = currentPlayer;
            cancelStallWatchdog();
            currentCarriage = null;
            currentPlayer = null;
            long nanos = SystemClock.elapsedRealtimeNanos();
            int positionMs = currentPosition(player);
            long playedMs = ViewUtils.measurePlaybackSimple(positionMs, track.fileSize, track.elapsedMillis(nanos),
                    positionMs >= 0).actualPlayedMs;
            if (player != null) {
                try {
                    player.stop();
                } catch (Exception ignored) {
                }
            }
            releaseAsync(player, track, false);
            chainedPlayId = "";
            track.resetWatchdog(nanos);
            track.releaseCache();
            track.phase = 8;
            track.sentOffset = playedMs;
            cancelChainPoll.remove(track.token);
            reportAborted(track, reason, playedMs, System.currentTimeMillis());
            if (listener != null) listener.onPlaybackAborted(track, reason);
            lateChainWaitStart();
            return;
        }
        if (preparedCarriage != null && preparedCarriage.token.equals(token)) {
            GaplessTrack track = preparedCarriage;
            cancelChainPoll(track);
            detachChainedPlayer(track.token);
            releaseAsync(preparedPlayer, track, false);
            preparedCarriage = null;
            preparedPlayer = null;
            track.releaseCache();
            track.phase = 9;
            if (track.ready) reportAborted(track, reason, 0L, System.currentTimeMillis());
            lateChainWaitStart();
            return;
        }
        if (fetchingCarriage != null && fetchingCarriage.token.equals(token)) {
            fetchingCarriage.releaseCache();
            fetchingCarriage.phase = 9;
            fetchingCarriage = null;
            cancelDownload();
            lateChainWaitStart();
            return;
        }
        Iterator iterator = queueDepth.iterator();
        while (iterator.hasNext()) {
            GaplessTrack track = (GaplessTrack) iterator.next();
            if (track.token.equals(token)) {
                iterator.remove();
                track.phase = 9;
                return;
            }
        }
    }

    @Override
    public final synchronized void onAbortAcknowledged(AbortedAckMessage ack) {
        ledger.dismissAborted(ack.reason);
    }

    /**
     * Authorizes a known carriage, holds the authorize of a time-bound carriage until its
     * playbackNotBefore (PlaybackTask3 kind 17), or keeps it until the preload arrives.
     */
    @Override
    public final synchronized void onAuthorize(AuthorizeEvent message) {
        if (released) return;
        String playId = message.reason;
        if (fenceId > 0L && message.durationMs != fenceId) {
            Log.w(TAG, "Ignoring authorize from a stale fence: " + message.durationMs);
            return;
        }
        if (ledger.isTerminal(playId)) {
            heldAuthorizes.remove(playId);
            return;
        }
        GaplessTrack track = findByToken(playId);
        if (track == null) {
            heldAuthorizes.put(playId, message);
            return;
        }
        long now = System.currentTimeMillis();
        if (!track.isAfterStart(now)) {
            heldAuthorizes.put(playId, message);
            PlaybackTask3 task = new PlaybackTask3(this, track, message, 17);
            Object previous = buildSnapshot.put(playId, task);
            if (previous instanceof PlaybackTask3) handler.removeCallbacks((Runnable) previous);
            handler.postDelayed(task, track.startAfter - now);
            return;
        }
        heldAuthorizes.remove(playId);
        track.active = true;
        if (track == preparedCarriage) {
            socketConnected(false);
        } else if (!track.isInteraction()) {
            sortQueue();
        }
        lateChainWaitStart();
    }

    public final GaplessTrack findByToken(String playId) {
        if (currentCarriage != null && currentCarriage.token.equals(playId)) return currentCarriage;
        if (preparedCarriage != null && preparedCarriage.token.equals(playId)) return preparedCarriage;
        if (fetchingCarriage != null && fetchingCarriage.token.equals(playId)) return fetchingCarriage;
        for (int index = 0; index < queueDepth.size(); index++) {
            GaplessTrack track = (GaplessTrack) queueDepth.get(index);
            if (track.token.equals(playId)) return track;
        }
        return null;
    }

    @Override
    public final synchronized int queueSize() {
        return (currentCarriage != null ? 1 : 0) + getState();
    }

    /**
     * Queues a preloaded carriage in priority order, refreshes the authorization of one already
     * known, or stages a sentinel offline.
     */
    @Override
    public final synchronized void onPreload(PreloadPayload payload, String marker) {
        if (released) return;
        if (fenceId > 0L && payload.fence != fenceId) {
            Log.w(TAG, "Ignoring preload from a stale fence: " + payload.fence);
            return;
        }
        String playId = payload.playId;
        if (ledger.isStarted(playId) || ledger.isTerminal(playId)) {
            heldAuthorizes.remove(playId);
            return;
        }
        GaplessTrack known = findByToken(playId);
        if (known != null) {
            known.updateSession(marker, payload.audioAuth);
            lateChainWaitStart();
            return;
        }
        GaplessTrack track = GaplessTrack.fromPreload(payload, marker);
        if (track.isEmergency()) {
            if (isLiveSwap.size() < 8) cachedPool.execute(new PlaybackEngineTask(this, track, 3));
            return;
        }
        if (track.isTimeAnnouncement() && track.stopAfter > 0L) {
            PlaybackEngineTask expiry = new PlaybackEngineTask(this, track, 2);
            buildSnapshot.put(playId, expiry);
            handler.postDelayed(expiry, Math.max(0L, track.stopAfter - System.currentTimeMillis()) + 1L);
        }
        queueDepth.add(track);
        sortQueue();
        Object held = heldAuthorizes.get(playId);
        if (held != null) {
            onAuthorize((AuthorizeEvent) held);
            return;
        }
        lateChainWaitStart();
    }
}
