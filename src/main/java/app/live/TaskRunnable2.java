/*
 * Bundles many small background and UI-thread steps into one Runnable. Each constructor stores an
 * int kind plus a target, argument, payload and requestId, and run() switches on kind, casting the
 * three objects to whatever that branch expects. Worker branches make a blocking call, such as
 * preview audio, token rotation, room lookup, link import, session history or store slot setup.
 * They hand the outcome back through the host's runOnUiThread, runOnUi or dispatcher.post,
 * sometimes as another TaskRunnable2 of a different kind, as 1 to 2, 10 to 12 and 16 to 17. Most
 * result branches compare requestId with the host's current generation counter and liveness before
 * touching state, so a late response is dropped. The socket branches run a handshake in which a
 * pending socket must answer a matching challenge and be acknowledged before it replaces the
 * active one.
 */
package app.live;

import android.app.Activity;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.obtaza.ailive.AiScriptActivity;
import com.obtaza.ailive.AssistantForegroundService;
import com.obtaza.ailive.BroadcastConfigActivity;
import com.obtaza.ailive.LinkImportPasteActivity;
import com.obtaza.ailive.LinkImportProgressActivity;
import com.obtaza.ailive.ReferenceScriptActivity;
import com.obtaza.ailive.StoreInfoActivity;
import com.obtaza.ailive.VoiceSelectionActivity;
import com.obtaza.ailive.WelcomePromptsActivity;

import app.dispatch.ImportResultTask;
import auth.ErrorCodes;
import app.livecollector.CollectorHandler;
import app.sheet.SheetAnimator;
import okhttp3.WebSocket;

import java.io.Serializable;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runnable whose behaviour is selected by {@code kind}; each case handles one worker or UI callback.
 */
public final class TaskRunnable2 implements Runnable {

    /**
     * Selects the branch in run(). Values 0 to 27 have their own cases, and any other value falls
     * to the default branch, which expects a WelcomePromptsActivity target.
     */
    public final int kind;
    /**
     * Host that each branch casts to its own expected type. A kind paired with the wrong target
     * type fails with ClassCastException only when run() executes.
     */
    public final Object target;
    /**
     * Branch-specific input, cast per case. For example, in kind 12 it is the store whose
     * secondary slot holds the player.
     */
    public final Object argument;
    /**
     * Second branch-specific input, cast per case. For example, in kind 12 it is the audio bytes,
     * and in kind 14 the store holding raw and decoded slot data.
     */
    public final Object payload;
    /**
     * Usually a generation number compared with the host's current counter so that stale results
     * are ignored. In kind 3 it carries a string resource id, and in kind 21 a status code.
     */
    public final int requestId;

    /**
     * Takes the target as ComponentCallbacks, which Android activities and services implement.
     * Argument and payload come before requestId in this overload.
     */
    public TaskRunnable2(ComponentCallbacks callbacks, Object argument, Object payload, int requestId, int kind) {
        this.kind = kind;
        this.target = callbacks;
        this.argument = argument;
        this.payload = payload;
        this.requestId = requestId;
    }

    /**
     * Same five fields with requestId second. The follow-up tasks built by kinds 1, 10 and 16 for
     * kinds 2, 12 and 17 use this overload.
     */
    public TaskRunnable2(Object target, int requestId, Object argument, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.requestId = requestId;
        this.argument = argument;
        this.payload = payload;
    }

    /**
     * Overload with requestId third and a Serializable payload. None of the constructors checks
     * that kind fits the target type.
     */
    public TaskRunnable2(Object target, Object argument, int requestId, Serializable payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
        this.requestId = requestId;
        this.payload = payload;
    }

    /**
     * Worker step for kind 24: fetches preview audio for a VoiceSlotsFragment. The account token
     * is read once up front, so the same token reaches both the fetch and the error handler.
     * Success posts a DispatchTask of kind 29 with the bytes and the id.
     */
    private final void fetchSlotPreview() {
        VoiceSlotsFragment fragment = (VoiceSlotsFragment) target;
        DraftRecoveryStore service = (DraftRecoveryStore) argument;
        TrialListenContext request = (TrialListenContext) payload;
        int id = requestId;
        String token = fragment.accountInfo.getToken();
        try {
            byte[] audio = service.fetchPreviewAudio(request, token);
            fragment.runOnUiThread(new DispatchTask(fragment, id, audio, 29));
            return;
        } catch (VoiceServiceException | IllegalArgumentException e) {
            Exception error = e;
            // handleError receives a DeferredTask3 that repeats this request. When it returns 1 or
            // 3 nothing more is posted from here; any other action code is sent with the error to
            // a ResultRunnable of kind 9.
            int action = fragment.handleError(error, token, new DeferredTask3(fragment, request, 0));
            if (action != 3 && action != 1) {
                fragment.runOnUiThread(new ResultRunnable(fragment, id, action, error, 9));
            }
            return;
        }
    }

    /**
     * UI step for kind 25. slotBusy is cleared before the id check, so any response frees the busy
     * flag, while only the current request's response changes the screen.
     */
    private final void onSlotCatalogResult() {
        VoiceSlotsFragment fragment = (VoiceSlotsFragment) target;
        CollectorHandler result = (CollectorHandler) argument;
        String fallback = (String) payload;
        fragment.slotBusy = false;
        int currentId = fragment.requestId;
        if (this.requestId != currentId) {
            return;
        }
        fragment.setLoading(false);
        String text = LiveHelpers.errorMessageFor(fragment.requireContext(), result, fallback);
        int code = result.code;
        // The status text is marked as an error for every result code other than 1.
        fragment.setStatus(text, code != 1);
        // Codes that are neither stale nor 4 just render the items. Code 4 reloads without
        // evicting anything, and stale codes evict the cached catalog first. Eviction needs both
        // cacheStore and cacheKey; if either is null, the in-memory catalog and token are kept as
        // well.
        boolean stale = ListUtils.isStale(code);
        if (!stale && code != 4) {
            fragment.renderItems();
            return;
        }
        if (stale) {
            DraftRecoveryStore catalogRepo = fragment.cacheStore;
            if (catalogRepo != null) {
                MessageText slotRepo = fragment.cacheKey;
                if (slotRepo != null) {
                    catalogRepo.evictEntry(slotRepo, "voice.catalog.v1");
                    fragment.catalog = null;
                    fragment.catalogToken = null;
                }
            }
        }
        fragment.loadSlots();
    }

    /**
     * Worker step for kind 26. It works like fetchSlotPreview but for VoiceSelectionActivity,
     * using the session token, and success posts a VoiceTaskRunnable of kind 0 with the bytes.
     */
    private final void fetchVoicePreview() {
        VoiceSelectionActivity activity = (VoiceSelectionActivity) target;
        DraftRecoveryStore service = (DraftRecoveryStore) argument;
        TrialListenContext request = (TrialListenContext) payload;
        int id = requestId;
        String token = activity.session.getToken();
        try {
            byte[] audio = service.fetchPreviewAudio(request, token);
            activity.runOnUiThread(new VoiceTaskRunnable(activity, id, audio, 0));
            return;
        } catch (VoiceServiceException | IllegalArgumentException e) {
            Exception error = e;
            // handleAuthFailure gets no first callback and a VoiceSelectionTask of kind 1 as the
            // second. Only action 3 suppresses the follow-up here, so action 1, which
            // fetchSlotPreview suppresses, is posted as a ResultRunnable of kind 10 along with the
            // error.
            int action = ErrorCodes.handleAuthFailure(activity, activity.session, activity.backendUrl, error, token, null,
                    new VoiceSelectionTask(activity, 1));
            if (action != 3) {
                Activity host = activity;
                host.runOnUiThread(new ResultRunnable(host, id, action, error, 10));
            }
            return;
        }
    }

    /**
     * Dispatches on kind, and every branch returns after its own work. Casts happen inside each
     * branch, so a task built with mismatched objects fails only when run, not when constructed.
     */
    @Override
    public final void run() {
        switch (kind) {
            case 0:
                {
                    AiScriptActivity activity = (AiScriptActivity) target;
                    int id = requestId;
                    FileCacheEntry slot = (FileCacheEntry) argument;
                    Entitlement entitlement = (Entitlement) payload;
                    // The result applies only while id still equals requestCounter and the
                    // activity is neither finishing nor destroyed; slot then becomes the state
                    // holder.
                    if (id == activity.requestCounter && !activity.isFinishing() && !activity.isDestroyed()) {
                        activity.stateHolder = slot;
                        // countdownSeconds survives only when slot is null and id equals
                        // activeIndex. For example, a null slot with id 5 and activeIndex 4 still
                        // clears it.
                        if (slot != null || id != activity.activeIndex) {
                            activity.countdownSeconds = null;
                        }
                        RecoveryTracker tracker = activity.state;
                        tracker.onAttemptUpdated(entitlement);
                        activity.syncFlagState(entitlement);
                        // The disabled check reads the tracker's attempt after onAttemptUpdated,
                        // not the entitlement argument. An inactive attempt with status "disabled"
                        // stops auto start and skips both rendering and the next poll.
                        Entitlement current = tracker.attempt;
                        if (current != null && !current.active && "disabled".equals(current.status)) {
                            activity.disableAutoStart();
                        } else {
                            activity.renderState();
                            activity.schedulePoll();
                        }
                    }
                    return;
                }
            case 1:
                {
                    AssistantForegroundService service = (AssistantForegroundService) target;
                    String model = (String) argument;
                    String text = (String) payload;
                    int id = requestId;
                    long[] reservedIds = AssistantForegroundService.RESERVED_IDS;
                    // The rotation call blocks. Its response goes to the service dispatcher as
                    // kind 2 with the same id and model, while ApiException3 or
                    // IllegalArgumentException posts a ServiceTask2 of kind 5 instead; other
                    // exceptions leave run().
                    try {
                        DistributorInfo response = service.store.rotateToken(service.apiBase, model, text, DeviceProfile.fromContext(service));
                        service.dispatcher.post(new TaskRunnable2(service, id, model, response, 2));
                    } catch (ApiException3 | IllegalArgumentException e) {
                        service.dispatcher.post(new ServiceTask2(service, id, 5));
                    }
                    return;
                }
            case 2:
                {
                    AssistantForegroundService service = (AssistantForegroundService) target;
                    int id = requestId;
                    String model = (String) argument;
                    DistributorInfo response = (DistributorInfo) payload;
                    long[] reservedIds = AssistantForegroundService.RESERVED_IDS;
                    // Applied only while id is the current request, the service is running and the
                    // dispatcher is open; otherwise the rotated credentials are dropped unused.
                    if (service.isCurrentRequest(id) && service.isRunning() && !service.dispatcher.closed) {
                        // When refreshToken rejects the new key and token, the request is failed
                        // and no session client is built.
                        if (!service.authStore.refreshToken(model, response.key, response.token)) {
                            service.failRequest(id);
                        } else {
                            // The key becomes the session token before the client and headers are
                            // rebuilt, since both take it. The controller is pointed at the new
                            // client, and only then is the session connected with the same id.
                            String token = service.sessionToken = response.key;
                            service.liveApi = new LiveSessionClient(service, service.httpClient, new PlatformEventRelay(service, 5), token);
                            service.authHeaders = service.buildHeaders(service.sessionToken);
                            if (service.liveController != null) {
                                service.liveController.setListener(service.liveApi);
                            }
                            service.connectSession(id);
                        }
                    }
                    return;
                }
            case 3:
                {
                    AssistantForegroundService service = (AssistantForegroundService) target;
                    AudioTrackInfo job = (AudioTrackInfo) argument;
                    // Here requestId carries a string resource id for the failure message rather
                    // than a generation number.
                    int messageRes = requestId;
                    String detail = (String) payload;
                    long[] reservedIds = AssistantForegroundService.RESERVED_IDS;
                    // A job that is no longer the service's current job is left untouched, so a
                    // failure reported for a replaced job does not overwrite newer state.
                    if (service.isCurrentJob(job)) {
                        service.updateJobState(job.id, JobState.FAILED, service.getString(messageRes), detail);
                    }
                    return;
                }
            case 4:
                {
                    AssistantForegroundService service = (AssistantForegroundService) target;
                    ApiException3 error = (ApiException3) argument;
                    String token = (String) payload;
                    int id = requestId;
                    // handleAuthFailure receives ServiceTask2 callbacks of kinds 20 and 21 for
                    // this id. Only a return value of 4 makes this branch post a further
                    // ServiceTask2 of kind 22; other values post nothing here.
                    if (ErrorCodes.handleAuthFailure(service, service.authStore, service.apiBase, error, token,
                            new ServiceTask2(service, id, 20), new ServiceTask2(service, id, 21)) == 4) {
                        service.dispatcher.post(new ServiceTask2(service, id, 22));
                    }
                    return;
                }
            case 5:
                {
                    AssistantForegroundService service = (AssistantForegroundService) target;
                    int id = requestId;
                    WebSocket socket = (WebSocket) argument;
                    Exception error = (Exception) payload;
                    long[] reservedIds = AssistantForegroundService.RESERVED_IDS;
                    // Passes the failure straight to the service with id and socket; this branch
                    // makes no check of its own.
                    service.onSocketFailure(id, socket, error);
                    return;
                }
            case 6:
                {
                    SocketListener listener = (SocketListener) target;
                    WebSocket connection = (WebSocket) argument;
                    int id = requestId;
                    Exception error = (Exception) payload;
                    // A failure on the socket still in handshake is handled by closing it. A
                    // failure on any other socket goes to onSocketFailure with the error.
                    if (connection == listener.service.pendingSocket) {
                        listener.service.closeSocket(id, connection);
                    } else {
                        listener.service.onSocketFailure(id, connection, error);
                    }
                    return;
                }
            case 7:
                {
                    SocketListener listener = (SocketListener) target;
                    WebSocket socket = (WebSocket) argument;
                    int id = requestId;
                    String text = (String) payload;
                    // Messages on the pending socket are handshake traffic handled below. Messages
                    // on any other socket go to onSocketMessage at the end of this branch.
                    if (socket == listener.service.pendingSocket) {
                        AssistantForegroundService service = listener.service;
                        // Besides the pending check, the id must still be the current request and
                        // the service must be running. If any check fails, the message is dropped
                        // and nothing is closed.
                        if (service.isCurrentRequest(id) && service.isRunning() && socket != null && socket == service.pendingSocket) {
                            try {
                                // Parsed messages are told apart by runtime type: a
                                // SubscriptionInfo challenge, a ClientReadyAck, or a ServiceError
                                // that closes the socket. Any other parsed type is ignored and the
                                // socket stays pending.
                                TypedError message = PayloadParser.parse(text);
                                if (message instanceof SubscriptionInfo) {
                                    SubscriptionInfo challenge = (SubscriptionInfo) message;
                                    // The challenge is accepted only when isTypeTwo holds and its
                                    // product id, purchase token, start and end millis equal the
                                    // service's account id, room id, session epoch and sequence.
                                    // One mismatch closes the socket. equals is called on the
                                    // service's fields, so those must be non-null.
                                    if (challenge.isTypeTwo() && service.accountId.equals(challenge.productId)
                                            && service.roomId.equals(challenge.purchaseToken)
                                            && service.sessionEpoch == challenge.startMillis
                                            && service.sessionSeq == challenge.endMillis) {
                                        GaplessLedger profileCache = service.playbackStore;
                                        // The playback snapshot is optional: without a
                                        // playbackStore, a null profile is passed to the reply
                                        // builder.
                                        DurableState profile = profileCache != null ? profileCache.snapshotFor(service.accountId, service.roomId) : null;
                                        // includeContext and contextOptions are saved now and read
                                        // when the ClientReadyAck arrives, so the ack branch
                                        // relies on a challenge having been handled first.
                                        service.includeContext = challenge.locked;
                                        service.contextOptions = challenge.ownerInfo;
                                        String label = service.sessionLabel;
                                        MediaState mediaState = service.mediaState;
                                        boolean mediaEnabled = mediaState != null && mediaState.enabled;
                                        JSONObject deviceInfo = DeviceProfile.fromContext(service).toJson();
                                        JSONObject context = null;
                                        // A context snapshot is attached only when the challenge
                                        // is locked and a live controller exists; otherwise
                                        // context stays null in the reply.
                                        if (challenge.locked && service.liveController != null) {
                                            context = service.liveController.snapshot(service.accountId, service.roomId, service.sessionLabel);
                                        }
                                        String reply = PlaybackProtocol.buildClientReadyFromSubscribed(challenge, label, profile, mediaEnabled, deviceInfo, context);
                                        // The pending socket is cast to WebSocket here.
                                        // A failed send closes it instead of waiting for a result.
                                        WebSocket connection = (WebSocket) socket;
                                        if (!connection.send(reply)) {
                                            service.closeSocket(id, connection);
                                        }
                                    } else {
                                        service.closeSocket(id, socket);
                                    }
                                } else if (message instanceof ClientReadyAck) {
                                    ClientReadyAck result = (ClientReadyAck) message;
                                    // An ack that acceptAuth rejects closes the pending socket and
                                    // leaves the active socket as it was.
                                    if (!service.acceptAuth(result)) {
                                        service.closeSocket(id, socket);
                                    } else {
                                        // previous is captured before the swap so the old active
                                        // socket can be closed after the new one is fully set up.
                                        WebSocket previous = service.activeSocket;
                                        // Clearing pendingSocket ends the handshake path: later
                                        // messages on this socket fail the pending check above and
                                        // go to onSocketMessage.
                                        service.pendingSocket = null;
                                        service.activeSocket = socket;
                                        // contextEnabled takes the includeContext value saved from
                                        // the challenge.
                                        service.contextEnabled = service.includeContext;
                                        if (service.liveController != null) {
                                            service.liveController.onEvent(service.contextOptions);
                                        }
                                        // State is reset before the auth result is applied and the
                                        // sequence is reset to -1. The heartbeat starts only after
                                        // ready is set and the reconnect is cancelled, and the
                                        // queue and controller state are flushed last.
                                        service.resetState();
                                        service.authenticated = true;
                                        service.applyAuth(result);
                                        service.lastSequence = -1;
                                        service.connectionState.ready = true;
                                        service.reconnecting = false;
                                        if (service.liveController != null) {
                                            service.liveController.setHoldingPlayback(false);
                                        }
                                        service.cancelReconnect();
                                        service.startHeartbeat(id, socket);
                                        service.onSessionReady(id);
                                        service.flushQueue();
                                        service.syncState();
                                        if (service.liveController != null) {
                                            service.liveController.flushState();
                                        }
                                        // The socket that was active before is closed once the new one is authenticated.
                                        if (previous != null && previous != socket) {
                                            ((WebSocket) previous).close(4001, "authentication rotated");
                                        }
                                    }
                                } else if (message instanceof ServiceError) {
                                    // A ServiceError during the handshake closes the pending
                                    // socket with the same id.
                                    service.closeSocket(id, socket);
                                }
                            } catch (JSONException | IllegalArgumentException e) {
                                // A JSONException or IllegalArgumentException anywhere in the
                                // handshake closes the pending socket.
                                service.closeSocket(id, socket);
                            }
                        }
                    } else {
                        listener.service.onSocketMessage(id, socket, text);
                    }
                    return;
                }
            case 8:
                {
                    SocketListener listener = (SocketListener) target;
                    int id = requestId;
                    WebSocket connection = (WebSocket) argument;
                    Exception error = (Exception) payload;
                    AssistantForegroundService service = listener.service;
                    long[] reservedIds = AssistantForegroundService.RESERVED_IDS;
                    // Same forwarding as kind 5, but reached through a SocketListener whose
                    // service receives the call.
                    service.onSocketFailure(id, connection, error);
                    return;
                }
            case 9:
                {
                    SocketListener listener = (SocketListener) target;
                    int id = requestId;
                    WebSocket socket = (WebSocket) argument;
                    String text = (String) payload;
                    AssistantForegroundService service = listener.service;
                    long[] reservedIds = AssistantForegroundService.RESERVED_IDS;
                    // Forwards text from any socket to onSocketMessage, without the pending-socket
                    // handshake check that kind 7 makes.
                    service.onSocketMessage(id, socket, text);
                    return;
                }
            case 10:
                {
                    BroadcastConfigActivity activity = (BroadcastConfigActivity) target;
                    DraftRecoveryStore service = (DraftRecoveryStore) argument;
                    TrialListenContext request = (TrialListenContext) payload;
                    int id = requestId;
                    // The token is read once and used for the fetch. This branch does no
                    // auth-failure handling, so every VoiceServiceException or
                    // IllegalArgumentException is posted as a DispatchTask of kind 8.
                    String token = activity.authStore.getToken();
                    try {
                        byte[] audio = service.fetchPreviewAudio(request, token);
                        // On success the bytes return as kind 12 together with the store, whose
                        // secondary slot holds the player.
                        activity.runOnUiThread(new TaskRunnable2(activity, id, service, audio, 12));
                    } catch (VoiceServiceException | IllegalArgumentException e) {
                        activity.runOnUiThread(new DispatchTask(activity, id, e, 8));
                    }
                    return;
                }
            case 11:
                {
                    BroadcastConfigActivity activity = (BroadcastConfigActivity) target;
                    int id = requestId;
                    ResolvedRoom result = (ResolvedRoom) argument;
                    String key = (String) payload;
                    int defaultState = BroadcastConfigActivity.DEFAULT_STATE;
                    // Applied only while the activity is alive, id matches checkGeneration and
                    // hasRoom is true; a stale check changes nothing.
                    if (!activity.isDestroyed() && !activity.isFinishing() && id == activity.checkGeneration && activity.hasRoom()) {
                        // A null result only sets styleError to the empty string; stylesLoaded,
                        // selectedStyle and the rendered styles stay as they were.
                        if (result == null) {
                            activity.styleError = "";
                        } else {
                            DraftRecoveryStore styleCache = activity.styleCache;
                            RoomDetails info = result.details;
                            // Details are cached in styleCache.primary under key, which must be
                            // non-null. An empty key skips caching, but the result is still
                            // selected and rendered.
                            if (!key.isEmpty()) {
                                ((HashMap) styleCache.primary).put(key, info);
                            }
                            activity.stylesLoaded = true;
                            activity.selectedStyle = result;
                            activity.renderStyles();
                        }
                    }
                    return;
                }
            case 12:
                {
                    BroadcastConfigActivity activity = (BroadcastConfigActivity) target;
                    int id = requestId;
                    DraftRecoveryStore service = (DraftRecoveryStore) argument;
                    byte[] audio = (byte[]) payload;
                    // Only the latest preview request plays; an older id, or a finishing or
                    // destroyed activity, drops the audio.
                    if (id == activity.previewRequestId && !activity.isFinishing() && !activity.isDestroyed()) {
                        BroadcastCallbacks listener = new BroadcastCallbacks(activity);
                        // The player comes from the store's secondary slot; when it is null,
                        // nothing plays.
                        WavPlayer player = (WavPlayer) service.secondary;
                        if (player != null) {
                            player.play(audio, listener);
                        }
                    }
                    return;
                }
            case 13:
                {
                    BroadcastConfigActivity activity = (BroadcastConfigActivity) target;
                    String roomName = (String) argument;
                    int id = requestId;
                    String extra = (String) payload;
                    int defaultState = BroadcastConfigActivity.DEFAULT_STATE;
                    Object room = null;
                    // error stays empty on success. A RoomException contributes its code and any
                    // other RuntimeException its simple class name, so an IllegalStateException
                    // yields a null room and error "IllegalStateException".
                    String error = "";
                    try {
                        room = activity.roomApi.resolveRoom(activity.httpClient, activity.apiBase, roomName, 3000L);
                    } catch (RoomException e) {
                        error = e.code;
                    } catch (RuntimeException e) {
                        error = e.getClass().getSimpleName();
                    }
                    // Success and failure both post one DispatchRunnable of kind 1. It carries
                    // room, error, extra and the name that was looked up.
                    activity.runOnUiThread(new DispatchRunnable(activity, id, room, error, extra, roomName, 1));
                    return;
                }
            case 14:
                {
                    LiveStatusFragment fragment = (LiveStatusFragment) target;
                    int id = requestId;
                    MessageText entry = (MessageText) argument;
                    DraftRecoveryStore result = (DraftRecoveryStore) payload;
                    // The store's primary slot holds the raw slots JSON string, used both as the
                    // cache value and to detect unchanged responses; secondary holds the decoded
                    // payload.
                    String token = (String) result.primary;
                    // Responses whose id differs from slotsRequestSeq are dropped without caching
                    // or rendering.
                    if (id == fragment.slotsRequestSeq) {
                        // Both failure flags are consumed by the first matching response, so a
                        // later one with the same token does not re-render.
                        boolean forced = fragment.slotsFailed || fragment.slotsNetworkError;
                        fragment.slotsFailed = false;
                        fragment.slotsNetworkError = false;
                        boolean loaded = fragment.slotsLoaded;
                        DraftRecoveryStore slotsCache = fragment.cacheStore;
                        // Every current response is cached even when the UI is not re-rendered;
                        // caching needs both a cache store and an entry key.
                        if (slotsCache != null && entry != null) {
                            slotsCache.putCache(entry, "live-slots.list.v1", token);
                        }
                        // Re-renders when the JSON changed, nothing was loaded yet, or a failure
                        // was flagged. For example, identical JSON arriving after a network error
                        // still renders once.
                        if (!token.equals(fragment.slotsJson) || !loaded || forced) {
                            DecodedSlotsPayload bundle = (DecodedSlotsPayload) result.secondary;
                            fragment.slotsJson = token;
                            // The slot list is copied into a new ArrayList, so the fragment does
                            // not share the decoded payload's list.
                            fragment.slots = new ArrayList<>((List) bundle.slots);
                            fragment.currentSlot = (CandidateStatus) bundle.current;
                            fragment.slotsLoaded = true;
                            fragment.renderUi();
                        }
                    }
                    return;
                }
            case 15:
                {
                    LiveStatusFragment fragment = (LiveStatusFragment) target;
                    String key = (String) argument;
                    String token = (String) payload;
                    int id = requestId;
                    ArrayList list = new ArrayList<>();
                    String nextCursor = null;
                    boolean decisive = false;
                    boolean failed = false;
                    // Up to three pages of history are fetched.
                    for (int page = 0; page < 3; page++) {
                        try {
                            // Each page asks for up to 100 sessions in a "7d" window, passing the
                            // previous page's cursor. A null or empty cursor ends the loop early,
                            // so a first page without a cursor means a single request.
                            DraftRecoveryStore result = fragment.ruleStore.fetchLiveSessions(100, fragment.userId, key, token, "7d", nextCursor);
                            list.addAll((List) result.primary);
                            nextCursor = (String) result.secondary;
                            if (nextCursor == null || nextCursor.isEmpty()) {
                                break;
                            }
                        } catch (Exception e) {
                            // Any exception stops paging: failed is set, and decisive records
                            // whether ErrorCodes classes it as a network failure. Sessions from
                            // earlier pages are still summed below.
                            decisive = ErrorCodes.isNetworkFailure(e);
                            failed = true;
                            break;
                        }
                    }
                    long currentTimeMillis = System.currentTimeMillis();
                    Instant instant = Instant.ofEpochMilli(currentTimeMillis);
                    // The week boundary is computed in the zone taken from DateFormats, not the
                    // device's default zone.
                    ZoneId zone = DateFormats.SHANGHAI_ZONE;
                    // Start of the current week is Monday at 00:00 in that zone. On a Monday,
                    // previousOrSame keeps the same day; on a Wednesday it steps back two days.
                    long weekStart = instant.atZone(zone).toLocalDate()
                            .with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).atStartOfDay(zone).toInstant()
                            .toEpochMilli();
                    // Seconds of live time in sessions started since Monday; open sessions count up to now.
                    int size = list.size();
                    long totalSeconds = 0L;
                    int index = 0;
                    while (index < size) {
                        Object item = list.get(index);
                        index++;
                        SessionRecord record = (SessionRecord) item;
                        String startedAt = record.startedAt;
                        long start;
                        // A blank or unparseable start becomes 0 and the session is skipped. So is
                        // any session that started before weekStart, even if it runs into this
                        // week.
                        if (!startedAt.trim().isEmpty()) {
                            try {
                                start = Instant.parse(startedAt.trim()).toEpochMilli();
                            } catch (DateTimeParseException e) {
                                start = 0L;
                            }
                        } else {
                            start = 0L;
                        }
                        if (start > 0L && start >= weekStart) {
                            String endedAt = record.endedAt;
                            long end;
                            // A missing, blank, unparseable or non-positive end counts as now, so
                            // an open session adds its time so far.
                            if (endedAt != null && !endedAt.trim().isEmpty()) {
                                try {
                                    end = Instant.parse(endedAt.trim()).toEpochMilli();
                                } catch (DateTimeParseException e) {
                                    end = 0L;
                                }
                            } else {
                                end = 0L;
                            }
                            if (end <= 0L) {
                                end = currentTimeMillis;
                            }
                            // Durations are truncated to whole seconds per session; for example,
                            // 09:00:00.000 to 10:30:15.900 adds 5415. An end that is not after the
                            // start adds nothing.
                            if (end > start) {
                                totalSeconds = (end - start) / 1000L + totalSeconds;
                            }
                        }
                    }
                    // The total, failure flag and network flag go back to the fragment with the
                    // request id. A partial total after a failed page is still sent.
                    fragment.runOnUi(new DelayedStateUpdate(fragment, id, failed, decisive, totalSeconds));
                    return;
                }
            case 16:
                {
                    LinkImportPasteActivity activity = (LinkImportPasteActivity) target;
                    String input = (String) argument;
                    String text = (String) payload;
                    int id = requestId;
                    String token = activity.sessionManager.getToken();
                    try {
                        // The import call blocks. Success returns as kind 17 with the pasted text,
                        // which kind 17 needs to group the links by line.
                        ImportResult result = activity.importRepository.importLinks(activity.backendUrl, input, token, text);
                        activity.runOnUiThread(new TaskRunnable2(activity, id, text, result, 17));
                    } catch (ApiException2 e) {
                        // ApiException2 goes through handleAuthFailure with an
                        // app.sheet.TaskRunnable of kind 14 as callback. Unlike the preview
                        // branches, the resulting action code is always posted, as a
                        // LinkImportResultTask, whatever its value.
                        int action = ErrorCodes.handleAuthFailure(activity, activity.sessionManager, activity.backendUrl, e, token, null, new app.sheet.TaskRunnable(14, activity));
                        activity.runOnUiThread(new LinkImportResultTask(activity, id, action, e, 0));
                    }
                    return;
                }
            case 17:
                {
                    LinkImportPasteActivity activity = (LinkImportPasteActivity) target;
                    int id = requestId;
                    String text = (String) argument;
                    ImportResult result = (ImportResult) payload;
                    List links = result.links;
                    // Only the newest paste is applied. pasting is cleared inside this check, so a
                    // stale result leaves it set.
                    if (id == activity.requestId && !activity.isFinishing()) {
                        activity.pasting = false;
                        DouyinLinkMatcher buffer = activity.linkList;
                        ArrayList matches = buffer.items;
                        ArrayList groups = buffer.keys;
                        // 1 added, 2 added but limit reached, 3 nothing found, 4 only duplicates,
                        // 5 only non-Douyin links, 6 limit reached.
                        int state;
                        // When the buffer is already at capacity, nothing is examined and the
                        // state is 6.
                        if (matches.size() < buffer.capacity) {
                            // urls keeps every returned link plus each URL reported as a
                            // duplicate, in first-seen order. It is used only to list all links
                            // found on a pasted line, including links that are not added.
                            Set urls = new LinkedHashSet<>();
                            for (KeyValue2 link : (List<KeyValue2>) links) {
                                urls.add(link.key);
                            }
                            boolean hasDuplicate = false;
                            boolean hasForeignLink = false;
                            for (StringPair3 issue : (List<StringPair3>) result.issues) {
                                if ("duplicate".equals(issue.second)) {
                                    urls.add(issue.first);
                                    hasDuplicate = true;
                                    continue;
                                }
                                // The other issue code only sets a flag for the message; its URL
                                // is not put in urls.
                                if ("not_douyin_short_link".equals(issue.second)) {
                                    hasForeignLink = true;
                                }
                            }
                            // Splitting on single CR or LF with limit -1 keeps empty and trailing
                            // lines, so CRLF text yields an empty entry between lines. lineGroups
                            // has one slot per resulting line, with -1 meaning no group yet.
                            String[] lines = text.split("[\\r\\n]", -1);
                            HashSet existing = buffer.collectKeys();
                            int[] lineGroups = new int[lines.length];
                            Arrays.fill(lineGroups, -1);
                            int added = 0;
                            int overflow = 0;
                            int alreadyPresent = 0;
                            for (KeyValue2 link : (List<KeyValue2>) links) {
                                String url = link.key;
                                // Links already in the buffer, or added earlier in this loop via
                                // existing.add, are counted and skipped before the capacity check.
                                if (existing.contains(url)) {
                                    alreadyPresent++;
                                    continue;
                                }
                                // Capacity is re-checked per link. With room for 2 and 3 new
                                // links, the first 2 are added and the third counts as overflow.
                                if (matches.size() >= buffer.capacity) {
                                    overflow++;
                                    continue;
                                }
                                int line = -1;
                                // The first pasted line that contains the link decides its group.
                                for (int i = 0; i < lines.length; i++) {
                                    if (DouyinLinkMatcher.containsShareLink(lines[i], url)) {
                                        line = i;
                                        break;
                                    }
                                }
                                int groupIndex;
                                // A link found on no line gets its own group, labelled by its URL
                                // and listing only that URL.
                                if (line < 0) {
                                    groups.add(new NamedList(url, Collections.singletonList(url)));
                                    groupIndex = groups.size() - 1;
                                } else {
                                    // Each line becomes one group the first time one of its links
                                    // is added. The group lists every URL in urls found on that
                                    // line, and later links from the same line reuse its index.
                                    if (lineGroups[line] < 0) {
                                        ArrayList lineUrls = new ArrayList<>();
                                        for (String candidate : (Set<String>) urls) {
                                            if (DouyinLinkMatcher.containsShareLink(lines[line], candidate)) {
                                                lineUrls.add(candidate);
                                            }
                                        }
                                        groups.add(new NamedList(lines[line], lineUrls));
                                        lineGroups[line] = groups.size() - 1;
                                    }
                                    groupIndex = lineGroups[line];
                                }
                                // Each added match records the group index, the URL and the link's
                                // value; existing.add stops the same URL from being added twice
                                // within one result.
                                matches.add(new LabeledValue2(groupIndex, url, link.value));
                                existing.add(url);
                                added++;
                            }
                            // Any addition gives the buffer a new session id; 2 added with 1
                            // overflow gives state 2. With nothing added and no overflow, existing
                            // or duplicate links give 4, otherwise the flagged issue gives 5, and
                            // else 3. Overflow with nothing added gives 6.
                            if (added > 0) {
                                buffer.sessionId = ImportRepository.newId();
                                state = overflow > 0 ? 2 : 1;
                            } else if (overflow <= 0) {
                                state = alreadyPresent <= 0 && !hasDuplicate ? hasForeignLink ? 5 : 3 : 4;
                            } else {
                                state = 6;
                            }
                        } else {
                            state = 6;
                        }
                        // The message text is built from the state and the buffer capacity, and
                        // messageVisible is reset before the views refresh.
                        activity.message = LiveHelpers.stateDetailText(activity, state, activity.linkList.capacity);
                        activity.messageVisible = false;
                        activity.refreshViews();
                    }
                    return;
                }
            case 18:
                {
                    LinkImportProgressActivity activity = (LinkImportProgressActivity) target;
                    int id = requestId;
                    Runnable done = (Runnable) argument;
                    SyncSnapshot snapshot = (SyncSnapshot) payload;
                    // busy is cleared before the generation check, so even a superseded result
                    // frees it; buttons are re-enabled only for the current generation.
                    activity.busy = false;
                    if (id == activity.generation && !activity.isFinishing() && !activity.isDestroyed()) {
                        activity.setButtonsEnabled(true);
                        // A non-null done callback runs in place of rendering, and the snapshot is
                        // then not rendered here.
                        if (done != null) {
                            done.run();
                        } else {
                            activity.renderState(snapshot);
                        }
                    }
                    return;
                }
            case 19:
                {
                    LiveSlotsFragment fragment = (LiveSlotsFragment) target;
                    int id = requestId;
                    MessageText entry = (MessageText) argument;
                    DecodedSlotsPayload result = (DecodedSlotsPayload) payload;
                    if (id == fragment.requestSeq) {
                        boolean hasSnapshot = fragment.pageState != null;
                        DraftRecoveryStore slotsCache = fragment.cacheStore;
                        // Each current response is cached under the slots list key when both a
                        // store and an entry are present.
                        if (slotsCache != null && entry != null) {
                            slotsCache.putCache(entry, "live-slots.list.v1", result.json);
                        }
                        // When the JSON is unchanged and a pageState already exists, that snapshot
                        // is re-rendered instead of the new result. lastJson changes only when the
                        // new result is rendered.
                        if (result.json.equals(fragment.lastJson) && hasSnapshot) {
                            fragment.renderState(fragment.pageState);
                        } else {
                            fragment.renderState(result);
                            fragment.lastJson = result.json;
                        }
                    }
                    return;
                }
            case 20:
                {
                    ProfileFragment fragment = (ProfileFragment) target;
                    String name = (String) argument;
                    Context context = (Context) payload;
                    int id = requestId;
                    try {
                        // The QR content from the fetched app config is stored in ContactQrCache
                        // for this context and name, then posted as a DispatchTask of kind 17.
                        DistributorInfo credential = fragment.apiClient.fetchAppConfig(name).qrContent;
                        ContactQrCache.setCurrent(context, name, credential);
                        fragment.runOnUi(new DispatchTask(fragment, id, credential, 17));
                    } catch (ApiException e) {
                    }
                    return;
                }
            case 21:
                {
                    ProfileFragment fragment = (ProfileFragment) target;
                    CancelableDialog entry = (CancelableDialog) argument;
                    // Here requestId carries a status code rather than a generation number. Status
                    // 2 shows a fixed string, and every other status shows a message chosen from
                    // the error.
                    int status = requestId;
                    ApiException error = (ApiException) payload;
                    // Submit busy is cleared for the given entry in both outcomes, before any
                    // toast is shown.
                    fragment.setSubmitBusy(false, entry);
                    if (status == 2) {
                        fragment.showToast(fragment.getString(2131886753));
                    } else {
                        String code = error.detail;
                        // Checks run in order: the two account-name detail codes, then error code
                        // 403, then a NETWORK_ERROR detail, then a generic string. So detail
                        // NETWORK_ERROR with code 403 shows the 403 message.
                        fragment.showToast("ACCOUNT_NAME_TOO_LONG".equals(code) ? fragment.getString(2131886129)
                                : "INVALID_ACCOUNT_NAME".equals(code) ? fragment.getString(2131886119)
                                : error.code == 403 ? fragment.getString(2131886121)
                                : "NETWORK_ERROR".equals(code) ? fragment.getString(2131886118) : fragment.getString(2131886120));
                    }
                    return;
                }
            case 22:
                {
                    ReferenceScriptActivity activity = (ReferenceScriptActivity) target;
                    int id = requestId;
                    CandidateStatus script = (CandidateStatus) argument;
                    String fallback = (String) payload;
                    // The counter is read with get(); results are ignored once it has moved on or
                    // the activity is finishing.
                    if (id == activity.requestCounter.get() && !activity.isFinishing()) {
                        boolean success = script.isReady();
                        String text = script.id;
                        if (success) {
                            // A ready candidate with an empty id opens under the requested id.
                            activity.applyCandidate(!text.isEmpty() ? text : fallback, script.label);
                        } else {
                            activity.busy = false;
                            Toast.makeText(activity, 2131887418, 1).show();
                            activity.refreshView();
                        }
                    }
                    return;
                }
            case 23:
                {
                    StoreInfoActivity activity = (StoreInfoActivity) target;
                    String storeKey = (String) argument;
                    String extra = (String) payload;
                    int id = requestId;
                    String token = activity.authManager.getToken();
                    ApiException2 error;
                    try {
                        SyncSnapshot snapshot = activity.storeApi.fetchResult(activity.backendUrl, storeKey, token, extra);
                        SheetAnimator draft = (SheetAnimator) snapshot.candidateHash;
                        String status = snapshot.tenantRole;
                        String storeId = null;
                        // A consumed snapshot reuses its liveSlotId; for any other status storeId
                        // stays null, and a slot has to be created.
                        if (status.equals("consumed")) {
                            storeId = snapshot.liveSlotId;
                        }
                        if (storeId == null) {
                            // Creating needs status "ready" and a draft. Otherwise, including a
                            // consumed snapshot whose liveSlotId is null, an ImportResultTask of
                            // kind 6 is posted and the branch ends without fetching a slot.
                            if (!status.equals("ready") || draft == null) {
                                activity.runOnUiThread(new ImportResultTask(activity, id, 6));
                                return;
                            }
                            // The new slot is created from storeKey, token, extra and the draft's
                            // callback field.
                            storeId = activity.createLiveSlot(storeKey, token, extra, (String) draft.callback);
                        }
                        RequestConfig info = activity.apiClient.fetchSlot(activity.backendUrl, storeKey, storeId, token);
                        // Draft items are applied only when the fetched slot has an owner, status
                        // 0 and a draft exists; otherwise the slot is posted as fetched.
                        if (info.owner != null && info.status == 0 && draft != null) {
                            info = activity.apiClient.applyItems(activity.backendUrl, storeKey, storeId, token, info.status,
                                    info.kind.id, info.message, (List) draft.behavior, true);
                        }
                        activity.runOnUiThread(new DispatchTask(activity, id, info, 26));
                        return;
                    } catch (ApiException2 e) {
                        error = e;
                    }
                    // Reached only after ApiException2. handleAuthFailure gets StoreInfoTask
                    // callbacks 2 and 1; actions 1 and 3 post nothing, while any other code posts
                    // the error as a DispatchTask of kind 27.
                    int action = ErrorCodes.handleAuthFailure(activity, activity.authManager, activity.backendUrl, error, token,
                            new StoreInfoTask(activity, 2), new StoreInfoTask(activity, 1));
                    if (action != 1 && action != 3) {
                        activity.runOnUiThread(new DispatchTask(activity, id, error, 27));
                    }
                    return;
                }
            // Kinds 24 to 26 delegate to the private helpers above, which read their host, store
            // and request from target, argument and payload.
            case 24:
                fetchSlotPreview();
                return;
            case 25:
                onSlotCatalogResult();
                return;
            case 26:
                fetchVoicePreview();
                return;
            case 27:
                {
                    VoiceSelectionActivity activity = (VoiceSelectionActivity) target;
                    int id = requestId;
                    CollectorHandler result = (CollectorHandler) argument;
                    String fallback = (String) payload;
                    // inputLocked is released before the generation check, so any response unlocks
                    // input.
                    activity.inputLocked = false;
                    if (id == activity.requestCounter && !activity.isFinishing() && !activity.isDestroyed()) {
                        activity.setBusy(false);
                        String text = LiveHelpers.errorMessageFor(activity, result, fallback);
                        int code = result.code;
                        // The status is shown as an error for every code other than 1.
                        activity.showStatus(text, code != 1);
                        // Stale codes evict the cached catalog when both store and key exist, then
                        // reload. Unlike onSlotCatalogResult, code 4 gets no reload here and no
                        // in-memory catalog fields are cleared.
                        if (ListUtils.isStale(code)) {
                            DraftRecoveryStore catalogCache = activity.voiceCache;
                            if (catalogCache != null) {
                                MessageText catalogKey = activity.catalogCacheKey;
                                if (catalogKey != null) {
                                    catalogCache.evictEntry(catalogKey, "voice.catalog.v1");
                                }
                            }
                            activity.loadCatalog();
                        } else {
                            activity.renderLists();
                        }
                    }
                    return;
                }
            default:
                {
                    // Any kind outside 0 to 27 lands here, so the target must be a
                    // WelcomePromptsActivity.
                    WelcomePromptsActivity activity = (WelcomePromptsActivity) target;
                    List prompts = (List) argument;
                    List fallback = (List) payload;
                    int id = requestId;
                    // Non-null prompts reset the deck to them; null prompts instead pass fallback
                    // and id to onSaveResult.
                    if (prompts != null) {
                        PromptDeck deck = activity.promptState;
                        deck.loaded = false;
                        deck.pendingItems = null;
                        // Both lists are rebuilt from prompts through PromptDeck.copyList; the
                        // deck then goes to page 0 and state 4, with pending items cleared.
                        deck.items = PromptDeck.copyList(prompts);
                        deck.allItems = PromptDeck.copyList(prompts);
                        deck.pageIndex = 0;
                        deck.state = 4;
                        if (!activity.destroyed) {
                            // -1 is Activity.RESULT_OK. The result carries a new ArrayList of the
                            // prompts and is set only while the activity is not destroyed.
                            activity.setResult(-1,
                                    new Intent()
                                    .putStringArrayListExtra("com.obtaza.ailive.extra.WELCOME_PROMPTS_RESULT",
                                    new ArrayList<>(prompts)));
                        }
                        // A destroyed activity shuts down its executor and client instead of
                        // rendering. Otherwise a pending replace dialog or editor reopen clears
                        // both flags and resets the editor once before the prompts are rendered.
                        if (activity.destroyed) {
                            ExecutorService executor = activity.executor;
                            if (executor != null) {
                                executor.shutdown();
                            }
                            ActivityHelper.shutdownClient(activity.resourceHolder);
                        } else {
                            if (activity.replaceDialogPending || activity.reopenEditorPending) {
                                activity.replaceDialogPending = false;
                                activity.reopenEditorPending = false;
                                activity.resetEditor();
                            }
                            activity.renderPrompts();
                        }
                    } else {
                        int defaultState = WelcomePromptsActivity.INITIAL_STATE;
                        activity.onSaveResult(fallback, id);
                    }
                    return;
                }
        }
    }
}
