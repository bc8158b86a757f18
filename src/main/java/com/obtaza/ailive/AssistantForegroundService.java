package com.obtaza.ailive;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import app.live.AudioEngine;
import app.live.AudioFocusHolder;
import app.live.AudioQueue;
import app.live.AudioRouteMonitor;
import app.live.AudioRouteTracker;
import app.live.AssistantPlaybackWatchdog;
import app.live.AssistantState;
import app.live.AudioTrackInfo;
import app.live.ChannelConfig;
import app.live.GoLiveRetryTask;
import app.live.HttpClientFactory;
import app.live.LiveHelpers;
import app.live.LiveResult;
import app.live.LiveSessionClient;
import app.live.OverlayController;
import app.live.PlatformEventRelay;
import app.live.PlaybackAttemptLedger;
import app.live.ReconnectScheduler;
import app.live.RemoteSessionController;
import app.live.RetryController;
import app.live.RuntimeStore;
import app.live.ServiceException;
import app.live.ServiceSession;
import app.live.ServiceStartRunnable;
import app.live.ServiceTask2;
import app.live.SessionState;
import app.live.StatusHolder;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.WebSocket;

/**
 * The live assistant: a foreground service (media playback) that checks the backend, starts the
 * live session, plays the audio it sends and keeps the runtime snapshot that the screens read.
 * The helpers in app.live carry most of the work; this class holds their shared state.
 */
public final class AssistantForegroundService extends Service {
    public static final String ACTION_START = "com.obtaza.ailive.action.START";
    public static final String ACTION_STOP = "com.obtaza.ailive.action.STOP";
    public static final String ACTION_PAUSE_PLAYBACK = "com.obtaza.ailive.action.PAUSE_PLAYBACK";
    public static final String ACTION_RESUME_PLAYBACK = "com.obtaza.ailive.action.RESUME_PLAYBACK";
    public static final String ACTION_SYNC_OVERLAY = "com.obtaza.ailive.action.SYNC_OVERLAY";
    public static final String ACTION_LOGOUT = "com.obtaza.ailive.action.LOGOUT";
    public static final int NOTIFICATION_ID = 4201;
    public static final int ALERT_NOTIFICATION_ID = 4202;
    /** The sound alert of the live output (LiveHelpers.buildNetworkAlertNotification), while onAlertChanged shows one. */
    public static final int SOUND_ALERT_NOTIFICATION_ID = 4204;

    /** Reconnect backoff in milliseconds; the helpers read it under several names. */
    public static final long[] TIMINGS = {1000L, 2000L, 5000L, 10000L, 30000L};
    public static final long[] timings = TIMINGS, DELAYS = TIMINGS, DELAYS_MS = TIMINGS, DELAY_TABLE = TIMINGS,
            DURATIONS = TIMINGS, INTERVALS = TIMINGS, RECONNECT_DELAYS_MS = TIMINGS, RESERVED_IDS = TIMINGS,
            RETRY_DELAYS = TIMINGS;

    // Threads
    public Handler handler;
    public Handler mainHandler;
    public ScheduledExecutorService executor;
    public ScheduledExecutorService scheduler;
    public ExecutorService workExecutor;
    public Executor callbackExecutor, backgroundExecutor, ioExecutor, stateExecutor, workerExecutor, taskExecutor;
    public final Object playbackLock = new Object();
    public final Object queueLock = new Object();

    // Stores and clients
    public NotificationManager notificationManager;
    public RuntimeStore runtimeStore;
    public app.live.CommercialCredentialStore credentials, authStore;
    public app.live.RunQueue receiptQueue;
    public app.live.AccountInfo account;
    public OkHttpClient httpClient;
    public LiveSessionClient liveApi;
    public RemoteSessionController lifecycle;
    public OverlayController overlay;
    public boolean overlayPermitted;

    // Session
    public volatile String activeSessionId = "";
    public String baseUrl = "", apiBase = "", liveServerUrl = "", liveUrl = "";
    public String sessionId = "", sessionToken = "", authToken = "", runId = "", liveRunId = "", liveSessionId = "";
    public String liveSessionToken = "", liveRoomId = "", roomId = "", accountId = "", accountName = "";
    public String liveSlotId = "", liveSlotTitle = "", sessionLabel = "";
    public okhttp3.Call primaryHandle, secondaryHandle;
    public String activeStreamId = "", activeStreamName = "", activeRoomTitle = "", pendingStreamId = "", pendingRoomTitle = "";
    public String currentScriptId = "", currentScriptText = "", recoverySessionId = "", reconnectReason = "immediate";
    public String pendingGoLiveStatus = "", performanceMode = "";
    /** The WeChat Channels account chosen on the go-live screen; the recovery record keeps it (SocketListener). */
    public String channelsNickname = "", channelsFinderUsername = "";
    public app.live.Platform platform;
    public long sessionEpoch, subscriberEpoch, sessionSeq, liveStartTime, pendingGoLiveSince, recoveryStartedAt;
    public long lastDownlinkAt, lastHeartbeatAt, connectedAt;
    public int sessionGeneration, generation, latestStartId, activeSequence;
    public long lastSequence;
    public int shownAlert, autoReopenCount, roomSwitchSession = -1, pendingReconnectSession = -1;
    public ServiceSession activeSession, currentSession;
    public volatile boolean running, liveRunning, liveStarted, liveActive, sessionActive, linkConnected, linkReady;
    public volatile boolean paused, stopping, stopRequested, blocked, authBlocked, recovering, reconnectPending;
    public boolean playbackActive, playbackPrepared, speechActive, speechPaused, resumeRequested, active = true;
    public boolean fastRetryOnce, immediateRetryOnce, confirmPromptShown, relaunchPromptShown, awaitingSession;
    public boolean goLivePollPending, disconnecting, reconnectAfterDisconnect, heartbeatEnabled = true;
    public boolean uplinkOpen, platformReady, authenticated, reconnecting, includeContext, contextEnabled;
    public boolean intentRequested, socketOpen, slotActive, localOnly;
    public ChannelConfig currentStatus, currentConfig, runtimeState, channelConfig, currentState;
    public String currentKey = "", currentLabel = "";
    public long currentStart, currentEnd;
    public Handler taskRunner;
    public OkHttpClient clientFactory, localClient;
    public java.util.Map<String, String> authHeaders = new java.util.HashMap<>();
    public final StatusHolder connectionStatus = new StatusHolder();
    public final StatusHolder recoveryState = new StatusHolder();
    public final SessionState sessionState = new SessionState();
    public RetryController retryController;
    /** The pause or resume of the output that the backend is still to be told (IntentSyncTask retries it). */
    public app.live.RetryScheduler intentSync;
    public ReconnectScheduler reconnectScheduler, finishScheduler;
    public Runnable reconnectTick;
    public Future<?> reconnectFuture, pendingReconnect, pendingFuture, statusPoll;
    public boolean statusPollStarted;

    // Socket
    public WebSocket activeSocket, pendingSocket, webSocket, uplinkChannel, realtimeLink;
    public ServiceSession goLiveSession;
    public boolean awaitingGoLive;
    public String subscriberId = "", connectionId = "";
    public android.os.CountDownTimer prepareTimeout, playbackTimer, heartbeatTimer, reconnectTimer;
    public app.live.FileCacheEntry currentEntry;
    /** The own queue (audioQueue) holds the items' slots and decides their order; their tracks by slot. */
    public final java.util.Map<app.live.LiveSlot2, AudioTrackInfo> queuedTracks = new java.util.IdentityHashMap<>();
    /** The own queue's attempts by task (playback_evidence_store), kept across restarts: a task is played once. */
    public PlaybackAttemptLedger attempts;
    public final app.live.PlaybackState playbackState = new app.live.PlaybackState();
    public int nextTrackId;
    public final ArrayDeque<String> deferredUplinkFrames = new ArrayDeque<>();
    public final ArrayList<String> messageBuffer = new ArrayList<>();
    public final ArrayList<Object> replyQueue = new ArrayList<>();
    public final ArrayList<Object> sessionCache = new ArrayList<>();

    // Playback
    public MediaPlayer mediaPlayer, player;
    public AudioTrackInfo currentTrack;
    public AudioEngine audioEngine;
    public AudioQueue audioQueue, speechQueue;
    public AudioFocusHolder focusHolder, audioFocus, controller;
    public AudioRouteTracker routeTracker;
    public AudioRouteMonitor soundMonitor;
    public final app.live.PlaybackStallState stallState = new app.live.PlaybackStallState();
    public final app.live.ServiceState state = new app.live.ServiceState();
    public app.live.GaplessLedger playbackStore;
    public android.media.AudioRouting outputRouting;
    public android.media.AudioDeviceCallback deviceCallback;
    public android.net.ConnectivityManager.NetworkCallback networkCallback;
    public AssistantPlaybackWatchdog playbackWatchdog;
    public PlatformEventRelay relay;
    public app.live.AssistantTask soundTick, soundRefresh;
    public final app.live.SilenceDetector silenceDetector = new app.live.SilenceDetector();
    public final app.live.BatteryThermalSampler vitalsSampler = new app.live.BatteryThermalSampler(new app.live.ContextHolder(this), new app.common.ItemFactory(18));

    // Token rotation and the realtime handshake (TaskRunnable2 kinds 1-9, DispatchTask 1-4)
    public app.live.AuthApiClient store;
    public final app.live.ServiceDispatcher dispatcher = new app.live.ServiceDispatcher();
    public AudioEngine liveController;
    public app.live.InteractionInsert contextOptions;
    public final app.live.MediaState mediaState = new app.live.MediaState();
    public final app.live.ConnectionState connectionState = new app.live.ConnectionState();
    public WebSocket rotationSlot, currentSlot;
    public Future<?> tokenRotation;
    public app.live.SocketListener socket;
    public app.live.WebHost commentCollector;
    /** Keeps the overlay's connecting view up for the session it names until the time (elapsed realtime) passes. */
    public app.live.StampedText connectStamp;
    /** An early heartbeat, queued when the sound output changes between the regular ones; one per socket (startHeartbeat). */
    public app.live.ServiceStartTask heartbeatTask;

    // ---------------------------------------------------------------- intents

    public static Intent startIntent(Context context) {
        return new Intent(context, AssistantForegroundService.class).setAction(ACTION_START);
    }

    public static Intent createStartIntent(Activity activity) {
        return startIntent(activity).putExtra("backend_url", LiveHelpers.defaultBackendUrl(activity));
    }

    public static Intent createControlIntent(AssistantForegroundService service) {
        return new Intent(service, AssistantForegroundService.class).setAction(ACTION_STOP).putExtra("finish_choice", "drain");
    }

    // ---------------------------------------------------------------- lifecycle

    @Override
    public void onCreate() {
        super.onCreate();
        handler = mainHandler = taskRunner = new Handler(Looper.getMainLooper());
        executor = scheduler = Executors.newSingleThreadScheduledExecutor();
        workExecutor = Executors.newCachedThreadPool();
        callbackExecutor = backgroundExecutor = ioExecutor = stateExecutor = workerExecutor = taskExecutor = workExecutor;
        notificationManager = getSystemService(NotificationManager.class);
        runtimeStore = new RuntimeStore(this);
        credentials = authStore = new app.live.CommercialCredentialStore(this);
        playbackStore = new app.live.GaplessLedger(this);
        httpClient = clientFactory = HttpClientFactory.newQuickClient();
        store = new app.live.AuthApiClient(httpClient);
        focusHolder = audioFocus = controller = new AudioFocusHolder(this, handler);
        routeTracker = new AudioRouteTracker();
        audioQueue = speechQueue = new AudioQueue();
        attempts = new PlaybackAttemptLedger(this);
        // Downloaded audio a killed process left in the cache is removed before anything is downloaded again.
        java.io.File[] staleAudio = getCacheDir().listFiles(new app.live.AudioCacheFilter());
        if (staleAudio != null) for (java.io.File file : staleAudio) file.delete();
        lifecycle = new RemoteSessionController(this);
        // Auth-resume retries: checks and reports run through the service's own callbacks.
        retryController = new RetryController(new app.live.FlagHolder(), executor, workExecutor,
                new app.live.ForegroundServiceCheck(this, 0), new app.live.ForegroundServiceListener(this),
                new app.live.AssistantStateConsumer(this, 0), new app.live.ForegroundServiceCheck(this, 1),
                new app.live.AssistantStateConsumer(this, 1));
        relay = new PlatformEventRelay(this, 5);
        intentSync = new app.live.RetryScheduler(new app.common.RowCallback(9, executor), new app.live.ThreadExecutor(this, 0));
        soundTick = new app.live.AssistantTask(this, 7);
        // A prepare that never reports back fails its item after 10 s.
        prepareTimeout = new android.os.CountDownTimer(10_000L, 10_000L) {
            @Override public void onTick(long left) { }
            @Override public void onFinish() {
                if (currentTrack != null && !playbackActive) new app.live.PlaybackTask3(AssistantForegroundService.this, currentTrack, "prepare_timeout", 4).run();
            }
        };
        // An item may sound at most 10 minutes; a stuck player is ended.
        playbackTimer = new android.os.CountDownTimer(600_000L, 600_000L) {
            @Override public void onTick(long left) { }
            @Override public void onFinish() {
                if (currentTrack != null) new app.live.PlaybackTask3(AssistantForegroundService.this, currentTrack, "playback_timeout", 4).run();
            }
        };
        heartbeatTimer = new android.os.CountDownTimer(Long.MAX_VALUE, 5_000L) {
            @Override public void onTick(long left) {
                flushReceipts();
            }
            @Override public void onFinish() { }
        };
        reconnectTimer = new android.os.CountDownTimer(30_000L, 1_000L) {
            @Override public void onTick(long left) { if (reconnecting) showReconnecting(); }
            @Override public void onFinish() { }
        };
        soundRefresh = new app.live.AssistantTask(this, 8);
        // The manual-reconnect state (cooldown, waiting, paused) advances once a second while live.
        reconnectScheduler = new ReconnectScheduler(lifecycle, lifecycle, lifecycle, new app.common.ItemFactory(18), lifecycle);
        reconnectTick = new Runnable() {
            @Override
            public void run() {
                if (!running) return;
                reconnectScheduler.onTick();
                // Today's live time grows by each second the session is live.
                if (liveRunning) runtimeStore.addLiveMillis(1000L);
                handler.postDelayed(this, 1000L);
            }
        };
        currentStatus = runtimeState = currentState = idleStatus();
        LiveHelpers.ensureRuntimeChannel(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        latestStartId = startId;
        String action = intent == null || intent.getAction() == null ? ACTION_START : intent.getAction();
        switch (action) {
            case ACTION_STOP -> stopAssistant(intent.getStringExtra("finish_choice"), startId);
            case ACTION_PAUSE_PLAYBACK -> pauseSpeech();
            case ACTION_RESUME_PLAYBACK -> resumeSpeech(null);
            case ACTION_SYNC_OVERLAY -> syncOverlay(intent.getBooleanExtra("overlay_granted", false));
            case ACTION_LOGOUT -> logout(intent, startId);
            default -> start(intent == null ? startIntent(this) : intent);
        }
        // A control action that reaches a service with no live session leaves nothing running.
        if (!running && !stopping) stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Ended while live without STOP or LOGOUT: the screens show the live as interrupted.
        if (running && !stopping) {
            runtimeStore.interruptRuntime(new ChannelConfig("stopped", getString(R.string.assistant_status_stopped), "", false));
        }
        running = false;
        cancelScheduledWork();
        android.net.ConnectivityManager connectivity = getSystemService(android.net.ConnectivityManager.class);
        if (connectivity != null && networkCallback != null) connectivity.unregisterNetworkCallback(networkCallback);
        networkCallback = null;
        AudioManager audioManager = getSystemService(AudioManager.class);
        if (deviceCallback != null && audioManager != null) audioManager.unregisterAudioDeviceCallback(deviceCallback);
        deviceCallback = null;
        closeSocket(sessionGeneration, activeSocket);
        closeSocket(sessionGeneration, pendingSocket);
        if (commentCollector != null) {
            commentCollector.destroy();
            commentCollector = null;
        }
        releasePlayer();
        if (audioEngine != null) audioEngine.release();
        focusHolder.abandonFocus();
        if (overlay != null) overlay.release();
        executor.shutdownNow();
        workExecutor.shutdownNow();
        dispatcher.closed = true;
        super.onDestroy();
    }

    /** Goes foreground at once, then checks the backend and starts the session on a worker. */
    public void start(Intent intent) {
        goForeground();
        if (running && !sessionId.isEmpty()) {
            publishStatus(currentStatus, false);
            return;
        }
        running = true;
        stopping = stopRequested = false;
        retryController.reset();
        paused = false;
        generation = ++sessionGeneration;
        android.net.ConnectivityManager connectivity = getSystemService(android.net.ConnectivityManager.class);
        if (connectivity != null && networkCallback == null) {
            networkCallback = new app.live.NetworkAvailabilityCallback(this);
            connectivity.registerDefaultNetworkCallback(networkCallback);
        }
        handler.removeCallbacks(reconnectTick);
        handler.postDelayed(reconnectTick, 1000L);
        overlayPermitted = intent.getBooleanExtra("overlay_granted", overlayPermitted);
        liveSlotId = nonNull(intent.getStringExtra("live_slot_id"));
        liveSlotTitle = nonNull(intent.getStringExtra("live_slot_title"));
        // The precreated session's run, else the script's: the go-live wait's heartbeats (ServiceTask3) and the platform
        // frames carry it until the session answers with its own.
        runId = firstNonBlank(intent.getStringExtra("precreated_run_id"), intent.getStringExtra("live_script_run_id"));
        performanceMode = nonNull(intent.getStringExtra("performance_mode"));
        channelsNickname = nonNull(intent.getStringExtra("channels_nickname"));
        channelsFinderUsername = nonNull(intent.getStringExtra("channels_finder_username"));
        // host_voice_profile_version_id, secondary_voice_profile_version_id and tts_model_version stay unread: the
        // go-live screen started the live-script run with them, and no call of the service takes them.
        platform = app.live.Platform.fromCode(intent.getStringExtra("live_platform"));
        sessionEpoch = intent.getLongExtra("precreated_session_epoch", 0L);
        subscriberEpoch = intent.getLongExtra("precreated_subscriber_epoch", 0L);
        String precreated = intent.getStringExtra("precreated_session_id");
        // A start without a session (the system's restart after the process died) reattaches to the saved live session.
        app.live.RecoverySession recovery = firstNonBlank(precreated).isEmpty() ? LiveHelpers.loadLiveSessionRecovery(this) : null;
        if (recovery != null) {
            precreated = recovery.sessionId;
            intent = new Intent(intent).putExtra("backend_url", recovery.backendUrl);
            platform = app.live.Platform.fromCode(recovery.platform);
            sessionEpoch = recovery.sessionEpoch;
            subscriberEpoch = recovery.subscriberEpoch;
            liveSlotId = recovery.options.slotId;
            liveSlotTitle = recovery.options.slotTitle;
            channelsNickname = recovery.nickname;
            channelsFinderUsername = recovery.options.finderUsername;
            runId = recovery.scriptRunId;
            // Plays the killed process had started end as aborted by the restart; the engine resends their receipts on the new link.
            new app.dispatch.DispatchRunnable(this, 2, (Runnable) () -> {
                try {
                    playbackStore.recoverStaleProcesses(recovery.sessionId, recovery.scriptRunId, recovery.deviceSessionId, true);
                } catch (IllegalStateException e) {
                    Log.w("AiLiveAssistant", "Could not record the plays cut off by the restart.");
                }
            }).run();
        }
        publishStatus(new ChannelConfig("starting", getString(R.string.assistant_status_starting),
                getString(R.string.assistant_status_starting_detail), false), false);
        runtimeStore.saveLiveSession(null);
        new app.live.NamedThreadFactory(5).newThread(new ServiceStartRunnable(this, precreated, intent, null,
                LiveHelpers.defaultBackendUrl(this), LiveHelpers.defaultBackendUrl(this), 0, "start", "intent",
                System.currentTimeMillis(), 0L)).start();
    }

    /**
     * Runs on a worker: resolves the backend and live URLs, checks health, then starts the
     * session (the precreated one when given) and waits until the backend reports it running.
     */
    public void startSession(String backendUrl, String liveUrl, String defaultLiveUrl, String defaultBackendUrl,
                             int flags, String urlOverride, String tag, String source, long startTime, long endTime) {
        String base = firstNonBlank(urlOverride, backendUrl, defaultBackendUrl);
        baseUrl = apiBase = liveServerUrl = base;
        this.liveUrl = firstNonBlank(liveUrl, defaultLiveUrl);
        authToken = sessionToken = nonNull(credentials.getToken());
        account = new app.live.AccountInfo();
        account.username = accountName = nonNull(credentials.getUsername());
        account.tenantRole = "";
        liveApi = new LiveSessionClient(this, httpClient, relay, authToken);
        int generation = sessionGeneration;
        try {
            liveApi.fetchHealth(base);
            String id = activeSessionId;
            if (id.isEmpty()) {
                throw new ServiceException(getString(R.string.assistant_status_failed), getString(R.string.assistant_no_session));
            }
            sessionId = liveSessionId = accountId = id;
            liveStartTime = startTime;
            ServiceSession session = new ServiceSession(base, id, sessionEpoch, generation);
            activeSession = currentSession = goLiveSession = session;
            awaitingGoLive = awaitingSession = true;
            // This device's session on the realtime link; receipts and private audio are bound to it.
            connectionId = sessionLabel = java.util.UUID.randomUUID().toString();
            receiptQueue = new app.live.RunQueue(connectionId);
            if (audioEngine == null) {
                audioEngine = liveController = new app.live.LegacyGaplessEngine(this, liveApi, connectionId, playbackStore, relay);
            }
            audioEngine.setScopeSource(connectionId);
            // The realtime link is opened first: a go-live that gets no answer is resent only
            // once the link is ready.
            mainHandler.post(() -> connectSession(generation));
            // Resends the go-live request until it is answered; its result comes back through
            // handleGoLiveResult or applySessionStatus on callbackExecutor.
            new GoLiveRetryTask(this, session, liveApi).run();
        } catch (ServiceException e) {
            Log.w("AiLiveAssistant", "Live start failed: " + e.getMessage());
            if (generation == sessionGeneration) {
                reportFailure("start_failed", e.detail == null || e.detail.isEmpty() ? e.getMessage() : e.detail);
            }
        }
    }

    // ---------------------------------------------------------------- status and notification

    public ChannelConfig idleStatus() {
        return new ChannelConfig("idle", getString(R.string.assistant_status_idle), "", false);
    }

    public ChannelConfig runningStatus(String detail, String actionLabel) {
        return new ChannelConfig("running", getString(R.string.assistant_status_running), detail, true,
                liveRoomId, currentStatus == null ? "" : currentStatus.path, currentStatus == null ? "" : currentStatus.query,
                actionLabel, getString(R.string.assistant_action_open), paused);
    }

    /** Keeps the status, writes it to RuntimeStore, broadcasts it and refreshes the notification. */
    public void publishStatus(ChannelConfig status, boolean interrupted) {
        if (status == null) return;
        currentStatus = runtimeState = currentConfig = currentState = channelConfig = status;
        runtimeStore.saveRuntime(status, interrupted);
        RuntimeStore.broadcastRuntimeUpdated(this);
        if (running) notifyRuntime();
        if (overlay != null) mainHandler.post(this::scheduleOverlayRefresh);
    }

    public void postNotification(ChannelConfig status, boolean interrupted) { publishStatus(status, interrupted); }

    public void postNotice(ChannelConfig status, boolean interrupted) { publishStatus(status, interrupted); }

    public void publishState(ChannelConfig status, boolean interrupted) { publishStatus(status, interrupted); }

    public void updateChannelConfig(ChannelConfig status, boolean interrupted) {
        channelConfig = status;
        publishStatus(status, interrupted);
    }

    public void applyState(ChannelConfig status, boolean interrupted) { publishStatus(status, interrupted); }

    public void updateTask(int taskId, ChannelConfig status, Object detail, boolean interrupted) {
        if (isTaskActive(taskId)) publishStatus(status, interrupted);
    }

    public String resolveText(String text) { return decorateStatusText(text); }

    public ChannelConfig currentDisplayStatus() { return currentStatus; }

    public ChannelConfig resolveDisplayConfig(ChannelConfig snapshot) { return snapshot == null ? currentStatus : snapshot; }

    public ChannelConfig buildReconnectStatus(String title, String detail, boolean busy, boolean waiting,
                                              long remainingSeconds, long cooldownSeconds, String hint) {
        String text = remainingSeconds > 0 ? detail + " (" + remainingSeconds + "s)" : detail;
        ChannelConfig c = currentStatus;
        // The overlay reads the reconnect fields: busy as the network-lost notice, the seconds left,
        // waiting as the connecting panel and the cooldown as its countdown.
        return new ChannelConfig("disconnected", title, text, busy, liveRoomId,
                c.path, c.query, hint, "", paused, c.label, c.startMillis, c.endMillis, c.description,
                busy, remainingSeconds, hint, waiting, cooldownSeconds, false, "");
    }

    /** The notification's view of the status: failures show their text, a running session its platform. */
    public AssistantState assistantState() {
        ChannelConfig s = currentStatus;
        String platformLabel = platform == null ? "" : getString(platform == app.live.Platform.WECHAT_CHANNELS
                ? R.string.platform_wechat_channels : R.string.platform_douyin);
        return new AssistantState(s.name, paused, paused, "starting".equals(s.name),
                "error".equals(s.name) || "blocked".equals(s.name) ? nonNull(s.token) : "", platformLabel, "");
    }

    public Notification buildRuntimeNotification() {
        return LiveHelpers.buildRuntimeNotification(this, assistantState(), linkConnected, reconnecting, currentStatus.token);
    }

    public void goForeground() {
        LiveHelpers.ensureRuntimeChannel(this);
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(NOTIFICATION_ID, buildRuntimeNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTIFICATION_ID, buildRuntimeNotification());
        }
    }

    public void notifyRuntime() {
        if (notificationManager != null) notificationManager.notify(NOTIFICATION_ID, buildRuntimeNotification());
    }

    public void refreshStatus() { notifyRuntime(); }

    public void refreshForegroundState() { if (running) goForeground(); }

    public void setForegroundActive(boolean active) {
        if (active) goForeground(); else stopForeground(STOP_FOREGROUND_DETACH);
    }

    public void syncForeground(int generation) { if (isActiveGeneration(generation)) refreshForegroundState(); }

    public void updateNotice(String text) { notifyRuntime(); }

    public String decorateStatusText(String text) { return paused ? text + " · " + getString(R.string.assistant_status_paused) : text; }

    public String notificationActionLabel() { return getString(paused ? R.string.assistant_action_resume : R.string.assistant_action_pause); }

    public String currentActionLabel() { return notificationActionLabel(); }

    public String playingActionLabel() { return getString(R.string.assistant_action_pause); }

    public String currentTitle() { return currentStatus.url == null ? "" : currentStatus.url; }

    public String currentStatus() { return currentStatus.token == null ? "" : currentStatus.token; }

    public String describeError(String detail) {
        return detail == null || detail.trim().isEmpty() ? getString(R.string.assistant_status_failed) : detail.trim();
    }

    public String statusSuffix() { return paused ? getString(R.string.assistant_status_paused) : ""; }

    public String playbackSubtitle() { return statusSuffix(); }

    public static String formatSource(String streamId, String roomId) {
        return formatSlotLabel(streamId, roomId);
    }

    public static String formatSlotLabel(String first, String second) {
        String a = first == null ? "" : first.trim(), b = second == null ? "" : second.trim();
        return a.isEmpty() ? b : b.isEmpty() ? a : a + " · " + b;
    }

    public void publishTestUnavailable() {
        publishStatus(runningStatus(getString(R.string.assistant_test_unavailable), currentActionLabel()), false);
    }

    public void reportFailure(String code, String detail) {
        Log.w("AiLiveAssistant", "Live assistant failed: " + code);
        publishStatus(new ChannelConfig("error", getString(R.string.assistant_status_failed), detail, false,
                liveRoomId, "", "", getString(R.string.assistant_action_open), "", false), false);
        if (notificationManager != null) {
            LiveHelpers.ensureAlertChannel(this);
            notificationManager.notify(ALERT_NOTIFICATION_ID,
                    LiveHelpers.buildAlertNotification(this, getString(R.string.assistant_status_failed), detail, code));
        }
    }

    public void reportStop(String baseUrl, String reason, String endMode, String detail) {
        publishStatus(new ChannelConfig("stopped", getString(R.string.assistant_status_stopped),
                detail == null ? "" : detail, false), false);
    }

    // ---------------------------------------------------------------- checks

    public boolean isActiveGeneration(int generation) { return generation == sessionGeneration; }

    public boolean isCurrentSession(int generation) { return generation == sessionGeneration; }

    public boolean isCurrentGeneration(int generation) { return generation == sessionGeneration; }

    public boolean isCurrentRequest(int generation) { return generation == sessionGeneration; }

    public boolean isSessionCurrent(int generation) { return generation == sessionGeneration; }

    public boolean isTaskActive(int generation) { return generation == sessionGeneration && running; }

    public boolean isRunning() { return running && !stopping; }

    public boolean isLiveRunning() { return running && liveRunning; }

    public boolean isSessionActive() { return running && sessionActive; }

    public boolean isStreaming() { return running && linkConnected; }

    public boolean isConnected() { return linkConnected; }

    public boolean isActive() { return running; }

    public boolean isReady() { return running && linkConnected && !paused; }

    public boolean accepts(int generation) { return running && isCurrentSession(generation); }

    public boolean isValidToken(String id) { return id != null && !id.trim().isEmpty() && id.equals(sessionId); }

    public boolean shouldReconnect() { return running && !stopping && !authBlocked; }

    public boolean shouldReportSound() { return running && playbackActive && !paused; }

    public boolean isCurrentTrack(AudioTrackInfo track) { return track != null && track == currentTrack; }

    public boolean isCurrentJob(AudioTrackInfo track) { return isCurrentTrack(track); }

    public boolean isCurrentPlayback(AudioTrackInfo track) { return isCurrentTrack(track); }

    // ---------------------------------------------------------------- pause, resume, stop, logout

    /** The overlay permission the overlay refresh found (BooleanCallTask, on a worker): recorded as SYNC_OVERLAY does. */
    public void applyState(boolean granted) {
        handler.post(() -> syncOverlay(granted));
    }

    /** Pauses (true) or resumes (false) the audio output and tells the backend. */
    public void pauseOutput(boolean pause) {
        if (!running) return;
        paused = pause;
        speechPaused = pause;
        mediaState.enabled = pause;
        audioQueue.paused = pause;
        if (audioEngine != null) {
            if (pause) audioEngine.pausePlayback(); else audioEngine.resumePlayback();
        }
        if (mediaPlayer != null) {
            try {
                if (pause && mediaPlayer.isPlaying()) mediaPlayer.pause();
            } catch (IllegalStateException ignored) {
            }
            // Resuming asks for audio focus again and restarts the item if it is still valid.
            if (!pause && currentTrack != null) handler.post(new app.live.PlaybackTask2(this, currentTrack, mediaPlayer));
        } else if (!pause) {
            resumeQueue();
        }
        postSessionAction(pause ? "pause-output" : "resume-output");
        publishStatus(runningStatus(getString(pause ? R.string.assistant_status_paused : R.string.assistant_status_running),
                currentActionLabel()), false);
    }

    public String pauseState() { return getString(R.string.assistant_status_paused); }

    public String resumeState() { return getString(R.string.assistant_status_running); }

    public ChannelConfig buildConfig(String title, String detail) {
        return new ChannelConfig("running", title, detail, true, liveRoomId, currentStatus.path, currentStatus.query,
                currentActionLabel(), getString(R.string.assistant_action_open), paused);
    }

    public void pauseSpeech() { pauseOutput(true); }

    public void resumeSpeech(Object reason) { pauseOutput(false); }

    /** Tells the backend through intentSync; a newer pause or resume replaces one still being retried. */
    public void postSessionAction(String action) {
        if (liveApi == null || sessionId.isEmpty()) return;
        synchronized (intentSync) {
            intentSync.reset();
            intentSync.state = "pause-output".equals(action) ? 1 : 2;
            intentSync.request = new app.live.AuthorizedRequestTask(liveApi, baseUrl, sessionId, 0);
            intentSync.callback = new app.dispatch.JsonBodies(this, sessionGeneration, sessionToken);
            intentSync.scheduleRetry(0, intentSync.generation);
        }
    }

    /** STOP: "immediate" and "drain" stop the remote session, "continue" keeps it and only closes here. */
    public void stopAssistant(String choice, int startId) {
        String mode = choice == null || choice.isEmpty() ? "drain" : choice;
        stopping = stopRequested = true;
        String base = baseUrl, id = sessionId;
        LiveSessionClient api = liveApi;
        releasePlayer();
        if (api != null && !id.isEmpty() && !"continue".equals(mode)) {
            workExecutor.execute(new app.live.DeferredServiceTask(this, startId, base, id, mode, sessionGeneration, ""));
        } else {
            finishStop(startId);
        }
    }

    /** The remote stop of STOP, on a worker (DeferredServiceTask kind 0); closes here afterwards. */
    public void processRequest(int startId, String base, String id, String mode, int attempt, int generation, String reason) {
        try {
            saveSettlement(id, liveApi.stopSession(base, id, "drain".equals(mode) ? "drained" : "immediate"), false, reason);
        } catch (ServiceException e) {
            Log.w("AiLiveAssistant", "Stopping the session failed.");
        }
        mainHandler.post(() -> finishStop(startId));
    }

    /** A session the backend ends: acknowledged with finish, its settlement kept as a remote stop, then closed here. */
    public void finishRemote() {
        stopping = stopRequested = true;
        releasePlayer();
        int startId = latestStartId;
        String base = baseUrl, id = sessionId;
        LiveSessionClient api = liveApi;
        workExecutor.execute(() -> {
            if (lifecycle.finishRemoteSession() != 3 && api != null) {
                try {
                    saveSettlement(id, api.fetchSession(base, id), true, "platform_stopped");
                } catch (ServiceException e) {
                    Log.w("AiLiveAssistant", "The finished session could not be read.");
                }
            }
            mainHandler.post(() -> finishStop(startId));
        });
    }

    /** Keeps the settlement of a stopped session for the settlement dialog. */
    public void saveSettlement(String id, LiveResult stopped, boolean remoteStop, String remoteReason) {
        app.live.SessionSettlement settlement = stopped == null ? null : stopped.settlement;
        if (settlement == null) return;
        runtimeStore.saveSettlement(settlement.openSeconds, settlement.billedSeconds, settlement.endMode,
                liveStartTime, System.currentTimeMillis(), settlement.interactionCount);
        runtimeStore.saveSettlementToken(id, settlement.unplayedSeconds, remoteStop, remoteReason);
        RuntimeStore.broadcastRuntimeUpdated(this);
    }

    public void finishStop(int startId) {
        if (!sessionId.isEmpty()) app.live.PlaybackDiagnostics.trigger(sessionId, "session_end", "");
        running = liveRunning = sessionActive = linkConnected = false;
        // Auth-resume retries of the ended session report nothing more.
        retryController.stopped = true;
        generation = ++sessionGeneration;
        android.net.ConnectivityManager connectivity = getSystemService(android.net.ConnectivityManager.class);
        if (connectivity != null && networkCallback != null) connectivity.unregisterNetworkCallback(networkCallback);
        networkCallback = null;
        cancelScheduledWork();
        cancelHeartbeat();
        closeSocket(sessionGeneration, activeSocket);
        handler.removeCallbacks(soundTick);
        handler.removeCallbacks(soundRefresh);
        handler.removeCallbacks(reconnectTick);
        reconnectScheduler.reset();
        soundMonitor = null;
        AudioManager audioManager = getSystemService(AudioManager.class);
        if (deviceCallback != null && audioManager != null) audioManager.unregisterAudioDeviceCallback(deviceCallback);
        deviceCallback = null;
        if (audioEngine != null) {
            audioEngine.release();
            audioEngine = liveController = null;
        }
        if (commentCollector != null) {
            commentCollector.destroy();
            commentCollector = null;
        }
        reportStop(baseUrl, null, null, null);
        LiveHelpers.clearLiveSessionRecovery(this);
        // Queued own-queue items end with the session, so their attempts do not stay open; its unsent receipts go with it.
        endQueued(audioQueue.drainAll(), app.live.JobState.CANCELLED, "session_end");
        if (receiptQueue != null) receiptQueue.clear2();
        sessionId = "";
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopForStartId(startId);
    }

    public void finishSession() { stopAssistant("immediate", latestStartId); }

    public void stopIfInactive() { if (!running) stopForStartId(latestStartId); }

    public void stopForStartId(int startId) { new ServiceTask2(this, startId, 6).run(); }

    /** LOGOUT: finishes the session remotely, logs out and clears the stored credentials. */
    public void logout(Intent intent, int startId) {
        stopping = stopRequested = true;
        releasePlayer();
        String backend = firstNonBlank(intent.getStringExtra("backend_url"), baseUrl, LiveHelpers.defaultBackendUrl(this));
        app.live.ServerAddress address = new app.live.ServerAddress(backend, sessionId, firstNonBlank(authToken, credentials.getToken()));
        // Signed out here at once; the token stays as the pending logout that sign-in sends again if this one fails.
        credentials.setPendingLogoutToken(address.tertiary);
        credentials.clearSession();
        workExecutor.execute(() -> {
            lifecycle.logoutRemote(address);
            mainHandler.post(() -> finishStop(startId));
        });
        if (!intent.getBooleanExtra("login_already_launched", false)) {
            startActivity(new Intent(this, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /** SYNC_OVERLAY: with the permission granted the floating overlay is (re)built, else removed. */
    public void syncOverlay(boolean granted) {
        overlayPermitted = granted;
        if (!granted && overlay != null) {
            overlay.release();
            overlay = null;
        }
        if (granted && running) handler.post(new app.live.AssistantTask(this, 3));
        if (running) notifyRuntime();
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (overlay != null) handler.post(new app.live.AssistantTask(this, configuration));
    }

    /** Opens the WeChat Channels live page in a WebView whose captured comments the relay sends as platform batches. */
    public void startCommentCollector() {
        if (commentCollector != null || !running) return;
        commentCollector = new app.live.WebHost(this, relay, 1);
        commentCollector.webView.addOnAttachStateChangeListener(new app.live.WindowAttachLogger(sessionGeneration));
        commentCollector.webView.loadUrl("https://channels.weixin.qq.com/platform/live/liveBuild");
    }

    /** The overlay reports a window the system rejects or accepts again through its binding (AssistantTask kinds 13/14). */
    public OverlayController createOverlay(PlaybackAttemptLedger ledger) {
        OverlayController created = new OverlayController(this, runtimeStore, ledger);
        created.serviceBinding = relay;
        return created;
    }

    /** Binds the overlay to the current status (AssistantTask kind 6); a new overlay has no views before it. */
    public void scheduleOverlayRefresh() { if (overlay != null) handler.post(new app.live.AssistantTask(this, 6)); }

    // ---------------------------------------------------------------- reconnect and timers

    public void scheduleReconnect(int generation, long delaySeconds) {
        pendingReconnectSession = generation;
        pendingReconnect = executor.schedule(new ServiceTask2(this, generation, 7), delaySeconds, TimeUnit.SECONDS);
        mainHandler.post(reconnectTimer::start);
    }

    public void scheduleReconnect(int generation) { scheduleReconnect(generation, Math.min(30L, 1L + connectionStatus.code)); }

    public void scheduleReconnect(String reason, int generation) {
        reconnectReason = reason;
        scheduleReconnect(generation, 0L);
    }

    public void reconnect(String reason, int generation) {
        if (!isCurrentSession(generation) || !running) return;
        reconnectReason = reason;
        reconnecting = true;
        publishStatus(buildReconnectStatus(getString(R.string.assistant_status_reconnecting), describeError(reason),
                true, false, 0L, 0L, currentActionLabel()), false);
        connectSession(generation);
    }

    public void triggerReconnect(String reason, int generation) { scheduleReconnect(reason, generation); }

    public void scheduleLinkCheck(int generation, long delaySeconds) {
        executor.schedule(new ServiceTask2(this, generation, 16), delaySeconds, TimeUnit.SECONDS);
    }

    public void cancelReconnect() {
        reconnectTimer.cancel();
        cancel(reconnectFuture);
        cancel(pendingReconnect);
        reconnectFuture = pendingReconnect = null;
    }

    public void cancelScheduledWork() {
        cancelReconnect();
        cancelTokenRotation();
        cancel(statusPoll);
        cancel(pendingFuture);
        statusPoll = pendingFuture = null;
    }

    public void cancelConnectionChecks() { cancel(statusPoll); statusPoll = null; }

    public void cancelPendingWork() { cancelScheduledWork(); }

    public void cancelPendingTimer() { cancel(pendingFuture); pendingFuture = null; }

    public void cancelHeartbeat() {
        heartbeatEnabled = false;
        heartbeatTimer.cancel();
    }

    public void cancelTokenRotation() { cancel(tokenRotation); tokenRotation = null; }

    /**
     * While live, the token is rotated (TaskRunnable2 kind 1, on a worker) after delayMs; the new
     * socket then takes over the link. A negative delay rotates nothing.
     */
    public void scheduleTokenRotation(int generation, long delayMs) {
        cancelTokenRotation();
        if (delayMs < 0L) return;
        tokenRotation = executor.schedule(() -> {
            String token = nonNull(credentials.getToken());
            String key = token.isEmpty() ? "" : credentials.reservePendingTokenRotationId(token, "android-live-" + java.util.UUID.randomUUID());
            if (!key.isEmpty() && isCurrentSession(generation)) workExecutor.execute(new app.live.TaskRunnable2(this, generation, token, key, 1));
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    /** As MainActivity does for the app: the token is rotated once it expires within 7 days; -1 when its expiry is unknown. */
    public long tokenRotationDelayMs() {
        try {
            return Math.max(0L, java.time.Instant.parse(nonNull(credentials.getTokenExpiresAt()).trim()).toEpochMilli()
                    - 7L * 24L * 60L * 60L * 1000L - System.currentTimeMillis());
        } catch (java.time.format.DateTimeParseException e) {
            return -1L;
        }
    }

    public long remainingDelayMs() {
        Future<?> f = reconnectFuture;
        return f instanceof java.util.concurrent.ScheduledFuture<?> s ? s.getDelay(TimeUnit.MILLISECONDS) : 0L;
    }

    private static void cancel(Future<?> future) {
        if (future != null) future.cancel(false);
    }

    // ---------------------------------------------------------------- playback

    public void releasePlayer() {
        synchronized (playbackLock) {
            MediaPlayer p = mediaPlayer;
            mediaPlayer = player = null;
            outputRouting = null;
            playbackTimer.cancel();
            currentTrack = null;
            audioQueue.current = null;
            playbackActive = playbackPrepared = false;
            if (p != null) new app.live.ReleasePlayerTask(p, 0).run();
        }
        cancelPlaybackWatchdog();
    }

    /** Stops the previous player before a new one is prepared; the claimed item stays current. */
    public void stopPlayer() {
        synchronized (playbackLock) {
            MediaPlayer p = mediaPlayer != null ? mediaPlayer : player;
            mediaPlayer = player = null;
            outputRouting = null;
            if (p != null) new app.live.ReleasePlayerTask(p, 0).run();
        }
        cancelPlaybackWatchdog();
    }

    public void stopAudio() { releasePlayer(); }

    public void cancelPlayback() { releasePlayer(); }

    public void cancelPlaybackWatchdog() {
        AssistantPlaybackWatchdog w = playbackWatchdog;
        playbackWatchdog = null;
        if (w != null) handler.removeCallbacks(w);
    }

    public void cancelPlaybackTimeout() { cancelPlaybackWatchdog(); }

    public void reportPlaybackFailure(int trackId, String title, boolean alert) {
        Log.w("AiLiveAssistant", "Playback failed for track " + trackId);
        releasePlayer();
        if (alert) reportFailure("playback_failed", title);
        playNext(sessionGeneration);
    }

    public void notifyTrackFailure(int trackId, String title, boolean alert) { reportPlaybackFailure(trackId, title, alert); }

    public void reportPlaybackFailure(AudioTrackInfo track, int messageRes, String reason) { failPlayback(track, messageRes, reason); }

    public void showPlaybackError(int trackId, String title, boolean alert) { reportPlaybackFailure(trackId, title, alert); }

    public void vibrate() {
        Vibrator vibrator = getSystemService(Vibrator.class);
        if (vibrator != null && vibrator.hasVibrator()) vibrator.vibrate(VibrationEffect.createOneShot(200L, VibrationEffect.DEFAULT_AMPLITUDE));
    }

    public void playLedPattern() { vibrate(); }

    public static void logAudioDevices(AssistantForegroundService service, String change, AudioDeviceInfo[] devices) {
        StringBuilder sb = new StringBuilder("Audio devices ").append(change).append(':');
        if (devices != null) {
            for (AudioDeviceInfo d : devices) sb.append(' ').append(d.getType()).append('/').append(d.getProductName());
        }
        Log.i("AiLiveAssistant", sb.toString());
        if (service.running) service.notifyRuntime();
    }

    public static void prepareRefresh(AssistantForegroundService service) {
        service.mainHandler.post(service::notifyRuntime);
    }


    // ---------------------------------------------------------------- go-live

    /** A go-live started before the epoch was known (0) stays current when the link reports one. */
    public boolean isEpochCurrent(long epoch) { return epoch == 0L || epoch == sessionEpoch; }

    public boolean isSessionGenerationCurrent(int generation) { return generation == sessionGeneration; }

    /** The go-live answer: a session that speaks, or the error that ended the request. */
    public void handleGoLiveResult(ServiceSession session, LiveResult result, ServiceException error) {
        if (session != activeSession || session.isEnded()) return;
        if (error != null || result == null) {
            awaitingGoLive = awaitingSession = false;
            session.ended = true;
            reportFailure("go_live_failed", LiveHelpers.startFailureText(this, error == null ? null
                    : new app.live.StartFailure(error.errorCode, error.action, error.extra, error.detail)));
            return;
        }
        applyLiveResult(session, result);
    }

    public void applyLiveResult(ServiceSession session, LiveResult result) {
        awaitingGoLive = awaitingSession = false;
        cancelConnectionChecks();
        sessionId = liveSessionId = accountId = nonNull(result.sessionId).isEmpty() ? session.sessionId : result.sessionId;
        liveRoomId = sessionId;
        liveServerUrl = baseUrl;
        runId = liveRunId = roomId = nonNull(result.runId);
        sessionEpoch = result.sessionEpoch;
        subscriberEpoch = sessionSeq = result.subscriberEpoch;
        app.live.PlaybackDiagnostics.start(this, sessionId);
        liveRunning = liveStarted = liveActive = sessionActive = true;
        if (liveStartTime <= 0L) liveStartTime = System.currentTimeMillis();
        runtimeStore.saveLiveStartWall(liveStartTime);
        if (audioEngine != null) audioEngine.setScope(sessionId, runId, sessionEpoch, subscriberEpoch);
        // Starts the sound output monitor (audio route, silence and device changes).
        handler.post(new app.live.AssistantTask(this, 4));
        if (overlayPermitted) handler.post(new app.live.AssistantTask(this, 3));
        // On WeChat Channels the live comments are captured from the platform page (any other kind: the collector).
        if (platform == app.live.Platform.WECHAT_CHANNELS) handler.post(new app.live.AssistantTask(this, 15));
        publishStatus(runningStatus(getString(R.string.assistant_status_running), currentActionLabel()), false);
        if (activeSocket == null) connectSession(sessionGeneration);
        playNext(sessionGeneration);
    }

    /** A start accepted with 202: shows how far the backend has got while the poll runs, and goes live once started. */
    public void applySessionStatus(ServiceSession session, app.live.SessionStatus status, String source) {
        if (session != activeSession || status == null) return;
        if (status.state == app.live.SessionStatus.STARTED && status.session != null) {
            handleGoLiveResult(session, LiveSessionClient.parseSession(status.session), null);
            return;
        }
        if (status.state == app.live.SessionStatus.FAILED) {
            handleGoLiveResult(session, null, new ServiceException(getString(R.string.assistant_status_failed), status.describe()));
            return;
        }
        pendingGoLiveStatus = source;
        if (pendingGoLiveSince == 0L) pendingGoLiveSince = SystemClock.elapsedRealtime();
        publishStatus(new ChannelConfig("starting", getString(R.string.assistant_status_starting), status.describe(), false), false);
    }

    public void stopGoLiveWait() {
        awaitingGoLive = awaitingSession = false;
        cancelConnectionChecks();
    }

    public void onGoLiveStopped(int generation, Object reason) {
        if (!isSessionGenerationCurrent(generation)) return;
        awaitingGoLive = awaitingSession = false;
        reportStop(baseUrl, null, null, getString(R.string.assistant_status_stopped));
        finishStop(latestStartId);
    }

    // ---------------------------------------------------------------- own MediaPlayer playback

    /**
     * Queues an audio item through the own queue's admission (ViewUtils.enqueue: the task's attempt, the
     * session scope, ids already seen, expiry, capacity and order); it is downloaded and played once the
     * items before it are done. What the step turned away or dropped gets its receipt.
     */
    public void enqueueTrack(AudioTrackInfo track) {
        app.live.IndexedValue admitted;
        synchronized (queueLock) {
            queuedTracks.put(track.slot, track);
            admitted = app.live.ViewUtils.enqueue(attempts, audioQueue, track.slot, System.currentTimeMillis());
        }
        app.live.TranslationAnimator step = admitted.payload instanceof app.live.TranslationAnimator t ? t : null;
        if (step == null || step.count != 1) {
            synchronized (queueLock) {
                queuedTracks.remove(track.slot);
            }
            int code = step == null ? 0 : step.count;
            // An expired item, a full queue or a paused one end the item; a task held back by the full
            // ledger sends the receipt the ledger recorded for it. Repeats and other sessions' items are dropped.
            if (code == 3) receipt(track, app.live.JobState.EXPIRED, 0L, "expired");
            else if (code == 5 || code == 6) receipt(track, app.live.JobState.SKIPPED, 0L, code == 5 ? "queue_full" : "paused");
            else if (admitted.code == 3) sendLedgerReceipts(track.event.taskId);
            return;
        }
        receipt(track, app.live.JobState.QUEUED, 0L, "");
        endQueued((java.util.List<?>) step.items, app.live.JobState.CANCELLED, "superseded");
        AudioTrackInfo current = currentTrack;
        // An idle item playing when an interaction reply arrives is set aside for it.
        if (step.view != null && current != null && current.slot == step.view) {
            receipt(current, app.live.JobState.INTERRUPTED, 0L, "interaction_insert");
            app.live.LiveSlot2 next = audioQueue.current;
            releasePlayer();
            synchronized (queueLock) {
                audioQueue.current = next;
                // Held as the queue's pending item, it ends with a receipt once the queue lets it go.
                queuedTracks.put(current.slot, current);
            }
        }
        playNext(sessionGeneration);
    }

    /** A resume: the own queue's next item becomes current (AudioQueue.startNext) and is played. */
    public void resumeQueue() {
        synchronized (queueLock) {
            if (currentTrack == null) audioQueue.startNext();
        }
        playNext(sessionGeneration);
    }

    /** Sends the receipts the attempt ledger holds for a task (a task it held back when full). */
    public void sendLedgerReceipts(String attemptId) {
        app.live.PlaybackAttempt attempt = attempts.getAttempt(attemptId);
        app.live.RunQueue queue = receiptQueue;
        if (attempt == null || queue == null) return;
        for (Object receipt : attempt.unackedReceipts) queue.enqueue((app.live.PlaybackReceipt) receipt, audioQueue.queue.size());
        flushReceipts();
    }

    /** Ends own-queue items the queue let go of: queued ones get a receipt (expired ones as expired), the one playing is cut off. */
    public void endQueued(java.util.List<?> slots, app.live.JobState state, String reason) {
        long now = System.currentTimeMillis();
        for (Object item : slots) {
            app.live.LiveSlot2 slot = (app.live.LiveSlot2) item;
            AudioTrackInfo track, current = currentTrack;
            synchronized (queueLock) {
                track = queuedTracks.remove(slot);
            }
            if (current != null && current.slot == slot) finishPlayback(current.playId, reason, true);
            else if (track != null) receipt(track, slot.isDeadlinePassed(now) || slot.isExpired(now) ? app.live.JobState.EXPIRED : state, 0L, reason);
        }
    }

    /** Takes the own queue's current item (or the next playable one) and downloads it on a worker; DispatchTask2 then prepares and plays it. */
    public void playNext(int generation) {
        if (!isCurrentSession(generation) || !running || paused || liveApi == null) return;
        AudioTrackInfo next;
        ArrayList<Object> expired = new ArrayList<>();
        synchronized (queueLock) {
            if (currentTrack != null) return;
            app.live.LiveSlot2 slot = audioQueue.current != null ? audioQueue.current : audioQueue.pollPlayable(System.currentTimeMillis(), expired);
            next = slot == null ? null : queuedTracks.remove(slot);
            if (next == null) audioQueue.current = null;
            currentTrack = next;
        }
        endQueued(expired, app.live.JobState.EXPIRED, "expired");
        if (next != null) {
            new app.live.NamedThreadFactory(0).newThread(new app.live.DispatchTask2(this, next, liveApi, connectionId, 3)).start();
        }
    }

    /** 1 = play it, 3 = expired, 2 = no longer the current item. */
    public int claimForPlayback(AudioTrackInfo track, boolean preparing) {
        if (track == null || track != currentTrack || !running) return 2;
        if (track.isExpired(System.currentTimeMillis())) return 3;
        if (preparing) mainHandler.post(prepareTimeout::start);
        return 1;
    }

    public int checkQueueToken(AudioTrackInfo track, boolean downloaded) { return claimForPlayback(track, downloaded); }

    public int resumeDecision(AudioTrackInfo track, boolean samePlayer) {
        return samePlayer && !paused ? claimForPlayback(track, false) : 2;
    }

    public boolean isItemActive(AudioTrackInfo track) { return track != null && track == currentTrack; }

    public boolean isCurrentItem(AudioTrackInfo track) { return isItemActive(track); }

    public boolean requestAudioFocus(AudioTrackInfo track, MediaPlayer player) {
        AudioManager manager = getSystemService(AudioManager.class);
        if (manager == null) return true;
        android.media.AudioFocusRequest request = new android.media.AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(new android.media.AudioAttributes.Builder().setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                        .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .setOnAudioFocusChangeListener(new app.live.AudioFocusListener(focusHolder, ++focusHolder.generation), handler).build();
        // A transient loss pauses this item and a gain resumes it; a permanent loss ends it.
        focusHolder.owner = new app.live.GoLiveStartController(this, track, player);
        focusHolder.ducked = true;
        focusHolder.focusRequest = request;
        // active marks an item paused by a focus loss (the watchdog and route monitor read it so).
        focusHolder.active = false;
        return manager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /** Starts a prepared player; 1 = started, 3 = the item expired, 2 = stale. */
    public int startPlayback(AudioTrackInfo track, MediaPlayer player, boolean fresh, Object reason) {
        synchronized (playbackLock) {
            int decision = claimForPlayback(track, false);
            if (decision != 1) return decision;
            mediaPlayer = player;
            outputRouting = player;
            if (!paused) player.start();
            playbackActive = playbackPrepared = true;
            return 1;
        }
    }

    public int resumePlayer(AudioTrackInfo track, MediaPlayer player, boolean fresh, Runnable onResumed) {
        int decision = resumeDecision(track, mediaPlayer == player);
        if (decision == 1) {
            player.start();
            if (onResumed != null) onResumed.run();
        }
        return decision;
    }

    /** A gapless item of the current session began to sound (DeferredStart): playback counts as active. */
    public void onDownloadLanded(long startedAtElapsedMs) {
        playbackActive = playbackPrepared = true;
    }

    public void onPlaybackStarted(AudioTrackInfo track, MediaPlayer player) {
        playbackActive = true;
        prepareTimeout.cancel();
        playbackTimer.cancel();
        playbackTimer.start();
        // The watchdog ends a playback whose position stops moving for 60 s.
        app.live.CacheKey key = new app.live.CacheKey(track.id, SystemClock.elapsedRealtime(), track.playId);
        synchronized (stallState) {
            stallState.current = key;
            stallState.stalled = false;
            stallState.lastPosition = -1;
            stallState.lastPositionTime = SystemClock.elapsedRealtime();
        }
        cancelPlaybackWatchdog();
        playbackWatchdog = new AssistantPlaybackWatchdog(this, track, player, key, 0);
        handler.postDelayed(playbackWatchdog, 5000L);
    }

    /** Records a job state of the own queue; started and terminal receipts are sent where they happen. */
    public void updateState(String sessionKey, app.live.JobState state, long positionMs, String detail) {
        AudioTrackInfo track = currentTrack;
        if (track != null && track.sessionKey.equals(sessionKey)) receipt(track, state, positionMs, detail);
    }

    /** Queues a playback receipt of an own-queue item and sends what is ready. */
    public void receipt(AudioTrackInfo track, app.live.JobState state, long playedMs, String reason) {
        app.live.RunQueue queue = receiptQueue;
        if (queue == null || track == null || track.event == null) return;
        queue.enqueueResolved(track.event, state, audioQueue.queue.size(), playedMs, reason);
        // The task's attempt follows its receipts, so the ledger knows what was played and how it ended.
        app.live.PlaybackAttempt attempt = attempts.getAttempt(track.event.taskId);
        if (attempt != null) {
            attempt.lastState = state.label;
            attempt.played |= state == app.live.JobState.STARTED;
            if (state.terminal) attempt.acceptedTerminal = state.label;
            attempts.saveAttempt(attempt);
        }
        flushReceipts();
    }

    /** Sends the receipts that are due; unacknowledged ones are retried with backoff. */
    public void flushReceipts() {
        app.live.RunQueue queue = receiptQueue;
        WebSocket socket = activeSocket;
        if (queue == null || socket == null) return;
        long now = System.currentTimeMillis();
        for (Object item : queue.listReady(now)) {
            app.live.PlaybackReceipt2 ready = (app.live.PlaybackReceipt2) item;
            try {
                socket.send(ready.toJson());
                queue.recordAttempt(now, ready.receiptId);
            } catch (org.json.JSONException e) {
                queue.remove2(ready.receiptId);
            }
        }
    }

    /** Ends the item now playing from the own queue with a terminal state, e.g. skipped by the user. */
    public void finishJob(int generation, app.live.JobState state, Object detail, String reason) {
        AudioTrackInfo track = currentTrack;
        if (!isCurrentSession(generation) || track == null) return;
        finishPlayback(track.playId, reason, state != app.live.JobState.COMPLETED);
    }

    public void markResumed(AudioTrackInfo track, MediaPlayer player) { playbackActive = true; }

    public void onPlaybackResumed(AudioTrackInfo track, MediaPlayer player) { markResumed(track, player); }

    /** Completion: reports it and moves to the next queued item. */
    public void finishPlayback(String playId, Object reason, boolean aborted) {
        AudioTrackInfo track = currentTrack;
        MediaPlayer p = mediaPlayer;
        long played = 0L;
        try {
            if (p != null) played = p.getCurrentPosition();
        } catch (IllegalStateException ignored) {
        }
        if (track != null && track.playId.equals(playId)) {
            receipt(track, aborted ? app.live.JobState.SKIPPED : app.live.JobState.COMPLETED, played, reason == null ? "" : reason.toString());
        }
        releasePlayer();
        playNext(sessionGeneration);
    }

    public void releaseItem(AudioTrackInfo track) {
        synchronized (queueLock) {
            if (currentTrack == track) {
                currentTrack = null;
                audioQueue.current = null;
            }
        }
    }

    public void releaseTrack(AudioTrackInfo track) { releaseItem(track); }

    public void reportItemSkipped(AudioTrackInfo track, String reason) {
        receipt(track, reason != null && reason.startsWith("expired") ? app.live.JobState.EXPIRED : app.live.JobState.SKIPPED, 0L, reason);
        releaseItem(track);
        playNext(sessionGeneration);
    }

    public void reportTrackExpired(AudioTrackInfo track, String reason) { reportItemSkipped(track, reason); }

    public void skipItem(AudioTrackInfo track, String reason) { reportItemSkipped(track, reason); }

    public void expirePlayback(AudioTrackInfo track, String reason) {
        releasePlayer();
        reportItemSkipped(track, reason);
    }

    public void handleItemFailure(AudioTrackInfo track, String reason) { failPlayback(track, R.string.assistant_error_unknown, reason); }

    public void failPlayback(AudioTrackInfo track, int messageRes, String reason) {
        app.live.PlaybackDiagnostics.recordError(reason);
        app.live.PlaybackDiagnostics.trigger(sessionId, "playback_failed", reason);
        new app.live.TaskRunnable2(this, track, messageRes, reason, 3).run();
    }

    public void reportFailure(AudioTrackInfo track, int messageRes, String reason) { failPlayback(track, messageRes, reason); }

    public void reportFailure(int trackId, String title, boolean alert) { reportPlaybackFailure(trackId, title, alert); }

    public void logPlaybackEvent(String event, String playId, String state, String detail, boolean alert, boolean persist, boolean upload) {
        Log.i("AiLiveAssistant", event + " playId=" + playId + " state=" + state + (detail == null || detail.isEmpty() ? "" : " " + detail));
        app.live.PlaybackDiagnostics.record(event, state);
        if (upload) app.live.PlaybackDiagnostics.trigger(sessionId, event, detail);
    }

    public ChannelConfig playbackStatus(String title, String source, String account, String actionLabel) {
        return new ChannelConfig("running", title, source, true, liveRoomId, account, "", actionLabel,
                getString(R.string.assistant_action_open), paused);
    }

    public ChannelConfig buildStatusText(String title, String source, String account, String suffix) {
        return playbackStatus(title, source, account, suffix);
    }

    public ChannelConfig buildStatusNotification(String title, String source, String account, String suffix) {
        return playbackStatus(title, source, account, suffix);
    }

    public void updateNotification(ChannelConfig status, boolean interrupted) { publishStatus(status, interrupted); }

    // ---------------------------------------------------------------- socket

    public void onSocketMessage(int generation, WebSocket socket, String text) {
        if (!isCurrentSession(generation)) return;
        lastDownlinkAt = SystemClock.elapsedRealtime();
        app.live.TypedError frame;
        try {
            frame = app.live.PayloadParser.parse(text);
        } catch (org.json.JSONException | RuntimeException e) {
            frame = null;
        }
        // The carried-over audio authorizations of client_ready_ack go to the engine as well.
        if (frame instanceof app.live.ClientReadyAck ack && audioEngine != null) audioEngine.onCredentialRefresh(ack);
        // The balance snapshot of subscribed and heartbeat_ack keeps the home tab's live timer and interaction count.
        if (frame instanceof app.live.SubscriptionInfo subscribed) runtimeStore.saveLiveSession(subscribed.getPlan());
        if (frame instanceof app.live.HeartbeatAck ack) runtimeStore.saveLiveSession(ack.getAckPayload());
        if (frame instanceof app.live.SubscriptionInfo subscribed && subscribed.isTypeTwo()) selectPlaybackEngine(subscribed);
        if (app.live.SocketListener.handleSessionFrame(this, generation, socket, text)) return;
        if (frame != null) dispatchFrame(frame);
    }

    /**
     * The subscribed frame's playbackEngine picks the engine: "gapless" the GaplessPlaybackEngine,
     * "legacy" the LegacyGaplessEngine. A blank or unknown value keeps the engine there is.
     */
    public void selectPlaybackEngine(app.live.SubscriptionInfo subscribed) {
        String name = subscribed.label;
        AudioEngine current = audioEngine;
        if (current == null || name.equals(current.engineName()) || !(name.equals("gapless") || name.equals("legacy"))) return;
        current.release();
        audioEngine = liveController = name.equals("gapless")
                ? new app.live.GaplessPlaybackEngine(this, liveApi, connectionId, playbackStore, relay)
                : new app.live.LegacyGaplessEngine(this, liveApi, connectionId, playbackStore, relay);
        audioEngine.setScopeSource(connectionId);
        audioEngine.setScope(subscribed.getProductId(), subscribed.purchaseToken, subscribed.startMillis, subscribed.endMillis);
        if (paused) audioEngine.pausePlayback();
    }

    /** Hands a downlink frame to the gapless engine, or plays an assistant_audio item itself. */
    public void dispatchFrame(app.live.TypedError frame) {
        AudioEngine engine = audioEngine;
        if (frame instanceof app.live.PlaybackReceiptAckPayload ack) {
            if (receiptQueue != null) receiptQueue.remove2(ack.receiptId);
            attempts.removeReceipt(ack.receiptId);
        } else if (frame instanceof app.live.AssistantAudioPayload audio) {
            if (engine == null || !engine.attachVoice(audio, connectionId)) enqueueAudio(audio);
        } else if (frame instanceof app.live.BalanceLowError low) {
            // balance_low: the balance notification with the backend's message, and a short vibration.
            mainHandler.post(new app.live.BalanceNotificationTask(this, state.balance, true, low.message, true));
        } else if (frame instanceof app.live.BalanceExhaustedError exhausted) {
            app.live.UsageLimits figures = exhausted.getInfo();
            runtimeStore.saveLiveSession(figures);
            // balance_exhausted: nothing is left; the text says when the backend stops the live, where the frame tells.
            String text = figures.maxTokens > 0L ? getString(R.string.status_card_balance_title) + "，"
                    + getString(R.string.overlay_finishing_seconds, (int) figures.maxTokens) : getString(R.string.backend_live_duration_exhausted);
            mainHandler.post(new app.live.BalanceNotificationTask(this, 0, true, text, true));
        } else if (frame instanceof app.live.PlaybackControlRecord control) {
            applyPlaybackControl(control);
        } else if (frame instanceof app.live.AudioCancelEvent cancel) {
            cancelAudio(cancel);
        } else if ("finishing".equals(frame.label)) {
            // The backend ends the session (not a stop of this service): finished here as well.
            if (!stopping) finishRemote();
        } else if (engine == null) {
            Log.d("AiLiveAssistant", "No playback engine for frame " + frame.label);
        } else if (frame instanceof app.live.PreloadPayload preload) {
            engine.onPreload(preload, connectionId);
        } else if (frame instanceof app.live.AuthorizeEvent authorize) {
            engine.onAuthorize(authorize);
        } else if (frame instanceof app.live.AcceptedResult accepted) {
            engine.addObserver(accepted);
        } else if (frame instanceof app.live.AbortedAckMessage ack) {
            engine.onAbortAcknowledged(ack);
        } else if (frame instanceof app.live.ServiceError error) {
            engine.onReceiptRejected(error);
        } else if (frame instanceof app.live.RevokeError revoke) {
            engine.setTrackListener(revoke);
        }
    }

    /** The last playback_control applied: a repeat of it (RequestState.sameConfig) is acknowledged but not applied again. */
    public final app.live.RequestState controls = new app.live.RequestState();

    /**
     * playback_control: applied to the own queue through AudioQueue.applyControl (audio delivered after
     * the watermark stays) and to the engine, then acknowledged with control_applied. human_takeover and
     * stop silence the assistant as clear_all does; pause and resume hold and release the output.
     */
    public void applyPlaybackControl(app.live.PlaybackControlRecord control) {
        if (controls.current == null || !app.live.RequestState.sameConfig(controls.current, control)) {
            controls.current = control;
            String action = control.controlType.equals("human_takeover") || control.controlType.equals("stop") ? "clear_all" : control.controlType;
            // The own queue's slots carry their deliverySeq as createdTime.
            java.util.List<?> removed;
            synchronized (queueLock) {
                removed = audioQueue.applyControl(control.deliveryWatermark, action).items;
            }
            endQueued(removed, app.live.JobState.CANCELLED, control.reasonCode);
            AudioEngine engine = audioEngine;
            if (engine != null && (action.equals("clear_all") || action.endsWith("_current"))) {
                app.live.GaplessTrack playing = engine.getCurrentItem(), prepared = engine.getPreparedItem();
                revokeDelivered(engine, playing, control);
                if (action.equals("clear_all")) revokeDelivered(engine, prepared, control);
            }
            if (audioQueue.paused != paused) holdOutput(audioQueue.paused);
        }
        WebSocket socket = activeSocket;
        try {
            if (socket != null) socket.send(app.live.PlaybackProtocol.buildControlAppliedMessage(control, connectionId,
                    audioQueue.queue.size(), java.time.Instant.now().toString()));
        } catch (org.json.JSONException | IllegalArgumentException e) {
            Log.w("AiLiveAssistant", "Could not build control_applied.");
        }
    }

    /** An engine item delivered up to the control's watermark (its preload sequence) is revoked. */
    public static void revokeDelivered(AudioEngine engine, app.live.GaplessTrack item, app.live.PlaybackControlRecord control) {
        if (item != null && item.startOffset <= control.deliveryWatermark) {
            engine.setTrackListener(new app.live.RevokeError(2, item.token, control.reasonCode));
        }
    }

    /** audio_cancel: the audio event it names and the audio of its cancellation group leave the own queue and the engine. */
    public void cancelAudio(app.live.AudioCancelEvent cancel) {
        String group = cancel.primaryText, eventId = cancel.secondaryText;
        dropAudio(track -> !eventId.isEmpty() && eventId.equals(track.playId) || !group.isEmpty() && group.equals(track.slot.note),
                cancel.reasonCode);
        AudioEngine engine = audioEngine;
        if (engine == null) return;
        if (!eventId.isEmpty()) engine.setTrackListener(new app.live.RevokeError(2, eventId, cancel.reasonCode));
        for (app.live.GaplessTrack item : new app.live.GaplessTrack[] {engine.getCurrentItem(), engine.getPreparedItem()}) {
            if (item != null && !group.isEmpty() && group.equals(item.version)) {
                engine.setTrackListener(new app.live.RevokeError(2, item.token, cancel.reasonCode));
            }
        }
    }

    /** Ends the own-queue audio that matches: queued items are cancelled, the one playing is cut off. */
    public void dropAudio(java.util.function.Predicate<AudioTrackInfo> match, String reason) {
        ArrayList<Object> dropped = new ArrayList<>();
        synchronized (queueLock) {
            for (Object slot : audioQueue.queue) {
                AudioTrackInfo track = queuedTracks.get(slot);
                if (track != null && match.test(track)) dropped.add(slot);
            }
            audioQueue.queue.removeAll(dropped);
        }
        AudioTrackInfo current = currentTrack;
        if (current != null && match.test(current)) dropped.add(current.slot);
        endQueued(dropped, app.live.JobState.CANCELLED, reason);
    }

    /**
     * A pause or resume from the backend: the output is held or released as pauseOutput does, without
     * calling the backend back; audioQueue's flag tells the watchdog and the route monitor.
     */
    public void holdOutput(boolean pause) {
        paused = speechPaused = mediaState.enabled = audioQueue.paused = pause;
        AudioEngine engine = audioEngine;
        if (engine != null) {
            if (pause) engine.pausePlayback(); else engine.resumePlayback();
        }
        MediaPlayer p = mediaPlayer;
        try {
            if (pause && p != null && p.isPlaying()) p.pause();
        } catch (IllegalStateException ignored) {
        }
        if (!pause && p != null && currentTrack != null) handler.post(new app.live.PlaybackTask2(this, currentTrack, p));
        else if (!pause) resumeQueue();
        publishStatus(runningStatus(getString(pause ? R.string.assistant_status_paused : R.string.assistant_status_running),
                currentActionLabel()), false);
    }

    /** An assistant_audio item the gapless engine does not hold: played by the service's own player. */
    public void enqueueAudio(app.live.AssistantAudioPayload audio) {
        // The item is bound to the device session it arrived on; the download checks it is still current.
        app.live.LiveSlot2 slot = app.live.LiveSlot2.fromSlot(audio, connectionId), media;
        try {
            // Its download: the audio URL resolved on the backend's origin (a relative one under its path), never elsewhere.
            media = new app.live.LiveSlot2(slot.slotId, slot.liveId, slot.streamId, slot.roomId, slot.accountId, slot.platform,
                    slot.enabled, slot.scriptName, slot.startTime, slot.endTime, slot.createdTime, slot.state, slot.priority,
                    slot.expireTime, slot.deadline, LiveHelpers.resolvePrivateAudioUrl(baseUrl, slot.label), slot.durationMs,
                    slot.note, slot.mode, slot.primaryTag, slot.tertiaryTag, slot.lastUsed, slot.message, slot.role);
        } catch (IllegalArgumentException e) {
            media = null;
        }
        nextTrackId++;
        AudioTrackInfo track = new AudioTrackInfo(nextTrackId, nextTrackId, audio.sessionId, audio.audioId, media, slot,
                app.live.AudioQueue.parseTimestamp(audio.expiresAt));
        track.event = audio;
        enqueueTrack(track);
    }

    /** Opens the realtime WebSocket at {base}/ws for this session generation, with the token a rotation (TaskRunnable2 kind 2) left in sessionToken. */
    public void connectSession(int generation) {
        authToken = sessionToken;
        if (isCurrentSession(generation)) app.live.SocketListener.connect(this, generation);
    }

    public void onSocketFailure(int generation, WebSocket socket, Exception error) {
        // A link that fails after the session stopped (or the service ended), or a socket that is no longer the active one, is not reconnected.
        if (!isCurrentSession(generation) || !running || socket != activeSocket) return;
        closeSocket(generation, socket);
        linkConnected = false;
        reconnecting = true;
        scheduleReconnect(generation, Math.min(30L, 1L + connectionStatus.code++));
    }

    /** A client_ready_ack is accepted when it is v2 and names this session, run, epochs and device session. */
    public boolean acceptAuth(app.live.ClientReadyAck ack) {
        return ack.isTypeTwo() && sessionId.equals(ack.name) && runId.equals(ack.description)
                && sessionEpoch == ack.startTime && subscriberEpoch == ack.endTime && connectionId.equals(ack.ackId);
    }

    /** The carried-over audio authorizations of an accepted client_ready_ack go to the engine. */
    public void applyAuth(app.live.ClientReadyAck ack) {
        if (audioEngine != null) audioEngine.onCredentialRefresh(ack);
    }

    /** Ends the own-queue item with this id in the given state and shows the message. */
    public void updateJobState(int trackId, app.live.JobState state, String message, String detail) {
        AudioTrackInfo track = currentTrack;
        if (track == null || track.id != trackId) return;
        receipt(track, state, 0L, detail);
        releasePlayer();
        publishStatus(runningStatus(message, currentActionLabel()), false);
        playNext(sessionGeneration);
    }

    /** A close reported on the active socket: the link is lost and reconnects (ResultRunnable kind 2). */
    public void continueSlot(int generation, WebSocket socket) {
        onSocketFailure(generation, socket, new java.io.IOException("WebSocket closing"));
    }

    /** A close reported on a socket that is not the active one: it is only closed. */
    public static void switchSlot(AssistantForegroundService service, int generation, WebSocket socket, int code) {
        service.closeSocket(generation, socket);
    }

    public void closeSocket(int generation, WebSocket socket) {
        if (socket == null) return;
        if (socket == activeSocket) activeSocket = null;
        if (socket == pendingSocket) pendingSocket = null;
        socket.close(1000, "closed");
    }

    public void onSessionReady(int generation) {
        if (!isCurrentSession(generation)) return;
        // A link that is ready again ends the reconnecting state and its once-a-second "reconnecting" status.
        reconnecting = false;
        cancelReconnect();
        linkConnected = linkReady = true;
        realtimeLink = uplinkChannel = activeSocket;
        uplinkOpen = true;
        connectionStatus.code = 0;
        // The own queue takes this link's session scope; items of another scope are turned away.
        audioQueue.startSession(sessionId, runId, sessionEpoch, subscriberEpoch);
        scheduleTokenRotation(generation, tokenRotationDelayMs());
        // The engine's flushState resends the receipts the ledger still holds.
        if (audioEngine != null) audioEngine.flushState();
        // On a new link the own-queue receipts are sent again at once, not after their backoff.
        if (receiptQueue != null) receiptQueue.clearThrottles();
        flushReceipts();
        // A live in progress shows as running again once its link is back, not as the loss's "disconnected".
        if (liveRunning) publishStatus(runningStatus(getString(paused ? R.string.assistant_status_paused
                : R.string.assistant_status_running), currentActionLabel()), false);
        else notifyRuntime();
    }

    public void startHeartbeat(int generation, WebSocket socket) {
        heartbeatEnabled = true;
        heartbeatTask = new app.live.ServiceStartTask(this, generation, socket, sessionId, connectionId, runId, 0);
        webSocket = socket;
        socketOpen = true;
        mainHandler.post(() -> {
            heartbeatTimer.cancel();
            heartbeatTimer.start();
        });
    }

    public void resetState() {
        lastSequence = -1;
        reconnecting = false;
    }

    public void syncState() { publishStatus(currentStatus, false); }

    public void flushQueue() {
        WebSocket channel = uplinkChannel;
        if (channel == null) return;
        synchronized (deferredUplinkFrames) {
            while (!deferredUplinkFrames.isEmpty()) channel.send(deferredUplinkFrames.pollFirst());
        }
    }


    public void applyChannelConfig(ChannelConfig status, boolean interrupted) { publishStatus(status, interrupted); }

    public void postStatus(String title, String detail) {
        publishStatus(runningStatus(detail == null || detail.isEmpty() ? title : detail, currentActionLabel()), false);
    }

    public java.util.Map<String, String> buildHeaders(String token) {
        java.util.Map<String, String> headers = new java.util.HashMap<>();
        if (token != null && !token.isEmpty()) headers.put("Authorization", "Bearer " + token);
        return headers;
    }

    /** The heartbeat vitals: battery level, charging and thermal state (BatteryThermalSampler, sampled once a minute). */
    public org.json.JSONObject currentState() {
        return vitalsSampler.snapshot();
    }

    public void sendHeartbeat() {
        WebSocket socket = activeSocket != null ? activeSocket : webSocket;
        if (socket == null || !heartbeatEnabled) return;
        try {
            boolean sent = socket.send(app.live.PlaybackProtocol.buildHeartbeatMessage(sessionId, connectionId, runId, sessionEpoch,
                    subscriberEpoch, currentState(), null));
            lastHeartbeatAt = SystemClock.elapsedRealtime();
            // A heartbeat the socket refuses (closed under it) reports the link as failed.
            if (!sent) mainHandler.post(new app.live.ServiceTaskRunnable(this, sessionGeneration, socket, 0));
        } catch (org.json.JSONException | IllegalArgumentException e) {
            Log.w("AiLiveAssistant", "Could not build the heartbeat.");
        }
    }

    public void runHeartbeat(int generation) { if (isCurrentSession(generation)) sendHeartbeat(); }

    public void failRequest(int generation) { if (isCurrentSession(generation)) reportFailure("auth_failed", getString(R.string.assistant_status_failed)); }

    public void handleFailure() { handleDispatchFailure(); }

    public void handleDispatchFailure() {
        linkConnected = false;
        scheduleReconnect(sessionGeneration, Math.min(30L, 1L + connectionStatus.code++));
    }

    /**
     * Sends a heartbeat with the sound output state on the socket (ServiceStartTask, the early
     * heartbeat); a required send needs the active socket of this session. False when it cannot be sent.
     */
    public boolean dispatchScriptSlot(int generation, WebSocket socket, String sessionId, String deviceSessionId, String runId, boolean required) {
        if (!isCurrentSession(generation) || socket == null || (required && socket != activeSocket)) return false;
        AudioRouteMonitor monitor = soundMonitor;
        org.json.JSONObject sound = null;
        if (monitor != null) synchronized (monitor) { if (monitor.snapshot != null) sound = LiveHelpers.toAudioJson(monitor.snapshot, monitor.alertActive); }
        try {
            return socket.send(app.live.PlaybackProtocol.buildHeartbeatMessage(sessionId, deviceSessionId, runId, sessionEpoch,
                    subscriberEpoch, currentState(), sound));
        } catch (org.json.JSONException | IllegalArgumentException e) {
            return false;
        }
    }

    /** A playback control step (ServiceTask): a newer control of the active task becomes the current one. */
    public void handleTaskStep(int taskId, long sequence) {
        if (isTaskActive(taskId) && sequence > activeSequence) activeSequence = (int) sequence;
    }

    public void scheduleRetry() { handleDispatchFailure(); }

    public void retryAuthRotation(int generation) { if (isCurrentSession(generation) && running) scheduleTokenRotation(generation, 30_000L); }

    public void showReconnecting() {
        publishStatus(buildReconnectStatus(getString(R.string.assistant_status_reconnecting), "", true, false,
                remainingDelayMs() / 1000L, 0L, currentActionLabel()), false);
    }

    public void refreshReconnectState() { notifyRuntime(); }

    /** Polls the session once; the answer comes back through DispatchTask2 on callbackExecutor. */
    public void refreshSession(int generation) {
        if (isCurrentSession(generation) && activeSession != null && liveApi != null) {
            goLivePollPending = true;
            workExecutor.execute(new GoLiveRetryTask(this, liveApi, activeSession));
        }
    }

    public void resetConnection() { closeSocket(sessionGeneration, activeSocket); linkConnected = false; }

    public void closeSession() {
        resetConnection();
        clearCurrentSession();
    }

    /** A subscribe that could not be sent closes the socket; only the active one's link reconnects, a pending one is dropped. */
    public void onSubscribeFailed(int generation, WebSocket socket) {
        boolean active = socket == activeSocket;
        closeSocket(generation, socket);
        if (active && isCurrentSession(generation)) handleDispatchFailure();
    }

    public void onSubscribeError(int generation, WebSocket socket, java.io.IOException error) { onSocketFailure(generation, socket, error); }

    public void onAlertChanged(int shown, int previous) {
        app.live.StreamHint.mode = shown;
        if (shown != previous) notifyRuntime();
        // The alert (2 silent output, 3 output fell back to the phone) also shows as a notification and on the overlay.
        if (notificationManager != null && shown == 1) notificationManager.cancel(SOUND_ALERT_NOTIFICATION_ID);
        else if (notificationManager != null) notificationManager.notify(SOUND_ALERT_NOTIFICATION_ID, LiveHelpers.buildNetworkAlertNotification(this, shown));
        scheduleOverlayRefresh();
    }

    public void reportSpeechState(int state) {
        speechActive = state == 1;
        notifyRuntime();
    }

    // ---------------------------------------------------------------- helpers

    public void onSessionEnded(int generation) {
        if (generation != sessionGeneration) return;
        liveRunning = sessionActive = linkConnected = false;
        stopForStartId(latestStartId);
    }

    public void onRecoveryCleared() { recovering = false; recoveryStartedAt = 0L; }

    public void setListening(boolean listening) { liveRunning = listening; }

    public void setCurrentReply(Object reply) { replyQueue.clear(); }

    public void setCurrentItem(Object item) { currentTrack = null; }

    public void clearPendingReplies() { replyQueue.clear(); messageBuffer.clear(); }

    public void clearCurrentSession() { currentSession = activeSession = null; }

    public void saveState() { runtimeStore.saveRuntime(currentStatus, false); }

    public void saveSessionState() { saveState(); }

    public void updateState(int state) { if (state == 0) saveState(); }

    public void handleEvent(int generation) { if (isCurrentSession(generation)) notifyRuntime(); }

    public static String nonNull(String value) { return value == null ? "" : value; }

    public static String firstNonBlank(String... values) {
        for (String v : values) if (v != null && !v.trim().isEmpty()) return v.trim();
        return "";
    }

    public static String lower(String value) { return nonNull(value).toLowerCase(Locale.ROOT); }

    public long elapsed() { return SystemClock.elapsedRealtime(); }
}
