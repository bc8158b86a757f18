package app.live;

import android.util.Log;

import com.obtaza.ailive.AssistantForegroundService;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONException;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The realtime WebSocket of one session generation at {base}/ws. It subscribes as soon as the
 * socket opens; every frame, failure and close is handed to the service on its main handler, tagged
 * with the generation, so answers from an older connection are dropped there. A socket opened
 * beside a working link (after a token rotation) stays pending until its own handshake (TaskRunnable2
 * kind 7) makes it the active one; any other socket is active at once (kinds 8 and 9).
 */
public final class SocketListener extends WebSocketListener {
    public final AssistantForegroundService service;
    public final int generation;
    /** The repeating heartbeat of this socket, cancelled when the socket fails or closes. */
    public ScheduledFuture<?> heartbeat;
    /** Set once the server or the app started closing this socket. */
    public volatile boolean closing;
    /** The socket re-authenticates beside the active one and is the service's pendingSocket. */
    public final boolean rotation;

    public SocketListener(AssistantForegroundService service, int generation, boolean rotation) {
        this.service = service;
        this.generation = generation;
        this.rotation = rotation;
    }

    /** Opens the socket with the session's bearer token; the service keeps it as activeSocket, or pendingSocket beside a working link. */
    public static WebSocket connect(AssistantForegroundService service, int generation) {
        Request.Builder request = new Request.Builder().url(LiveHelpers.toWebSocketUrl(service.baseUrl));
        String token = service.authToken == null ? "" : service.authToken.trim();
        if (!token.isEmpty()) {
            request.header("Authorization", "Bearer " + token);
        }
        OkHttpClient client = service.httpClient;
        boolean rotation = service.linkConnected && service.activeSocket != null;
        SocketListener listener = new SocketListener(service, generation, rotation);
        WebSocket socket = client.newWebSocket(request.build(), listener);
        if (rotation) {
            service.pendingSocket = service.rotationSlot = socket;
        } else {
            service.activeSocket = service.currentSlot = socket;
        }
        service.socket = listener;
        return socket;
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        service.mainHandler.post(() -> {
            if (!service.isCurrentSession(generation) || webSocket != (rotation ? service.pendingSocket : service.activeSocket)) {
                webSocket.close(1000, "stale session");
                return;
            }
            Log.i("AiLiveAssistant", "WebSocket connected, subscribing.");
            try {
                if (!webSocket.send(PlaybackProtocol.buildSubscribeMessage(service.sessionId, service.connectionId))) {
                    service.onSubscribeFailed(generation, webSocket);
                    return;
                }
            } catch (JSONException | IllegalArgumentException e) {
                service.onSubscribeFailed(generation, webSocket);
                return;
            }
            // A pending socket's heartbeat starts once its handshake made it the active one (TaskRunnable2 kind 7).
            if (!rotation) service.startHeartbeat(generation, webSocket);
            service.lastDownlinkAt = android.os.SystemClock.elapsedRealtime();
            heartbeat = service.executor.scheduleWithFixedDelay(() -> service.mainHandler.post(() -> beat(webSocket)),
                    HEARTBEAT_SECONDS, HEARTBEAT_SECONDS, TimeUnit.SECONDS);
        });
    }

    static final long HEARTBEAT_SECONDS = 4L;
    /** No downlink frame for this long counts as a dead link. */
    static final long DEAD_LINK_MS = 8_000L;

    /** Sends a heartbeat, or hands a silent or replaced socket to the reconnect path. */
    public void beat(WebSocket webSocket) {
        if (!service.isCurrentSession(generation) || webSocket != service.activeSocket && webSocket != service.pendingSocket) {
            stopHeartbeat();
            return;
        }
        // While the go-live request is unanswered, the go-live wait check (ServiceTask3) watches the link and beats.
        if (service.awaitingGoLive && webSocket == service.webSocket) {
            new ServiceTask3(service, generation, service.goLiveSession, 0).run();
            return;
        }
        if (android.os.SystemClock.elapsedRealtime() - service.lastDownlinkAt > DEAD_LINK_MS) {
            stopHeartbeat();
            new TaskRunnable2(service, generation, webSocket, new java.io.IOException("no downlink for 8 s"), 5).run();
            return;
        }
        new ServiceTaskRunnable(service, generation, webSocket, 1).run();
    }

    public void stopHeartbeat() {
        ScheduledFuture<?> running = heartbeat;
        if (running != null) {
            running.cancel(false);
            heartbeat = null;
        }
    }

    /**
     * Handles the session frames of the socket on the main thread and returns true for them:
     * subscribed (answered with client_ready carrying the new run and epochs), client_ready_ack
     * (the session is ready and is saved for recovery) and heartbeat_ack. Any other frame is left
     * to the service.
     */
    public static boolean handleSessionFrame(AssistantForegroundService service, int generation, WebSocket socket, String text) {
        TypedError message;
        try {
            message = PayloadParser.parse(text);
        } catch (JSONException | RuntimeException e) {
            return false;
        }
        if (message instanceof SubscriptionInfo) {
            SubscriptionInfo subscribed = (SubscriptionInfo) message;
            if (!subscribed.isTypeTwo()) {
                return true;
            }
            service.runId = service.roomId = subscribed.purchaseToken;
            service.sessionEpoch = subscribed.startMillis;
            service.subscriberEpoch = service.sessionSeq = subscribed.endMillis;
            try {
                String ready = PlaybackProtocol.buildClientReadyFromSubscribed(subscribed, service.connectionId, null,
                        service.paused, DeviceProfile.fromContext(service).toJson(),
                        // With carryOverRecovery the engine's playback state goes along, as on a rotated socket (TaskRunnable2 kind 7).
                        subscribed.isLocked() && service.audioEngine != null
                                ? service.audioEngine.snapshot(service.sessionId, service.runId, service.connectionId) : null);
                if (!socket.send(ready)) {
                    service.onSubscribeFailed(generation, socket);
                }
            } catch (JSONException | IllegalArgumentException e) {
                Log.w("AiLiveAssistant", "Could not build client_ready.");
                service.onSubscribeFailed(generation, socket);
            }
            return true;
        }
        if ("client_ready_ack".equals(message.label)) {
            if (message.isTypeTwo() && service.isCurrentSession(generation)) {
                service.onSessionReady(generation);
                LiveHelpers.saveLiveSessionRecovery(service, new RecoverySession(service.sessionId, service.connectionId,
                        service.baseUrl, "", service.authToken,
                        service.platform == null ? Platform.DOUYIN.code : service.platform.code, service.channelsNickname,
                        service.runId, service.sessionEpoch, service.subscriberEpoch, System.currentTimeMillis(),
                        new RecoveryOptions(0, service.liveUrl, "", "", service.channelsFinderUsername, service.liveSlotId,
                                service.liveSlotTitle)));
            }
            return true;
        }
        return "heartbeat_ack".equals(message.label);
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        service.mainHandler.post(new TaskRunnable2(this, webSocket, generation, text, rotation ? 7 : 9));
    }

    /** A close of the active socket reconnects (ResultRunnable kind 2); any other socket is only closed. */
    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        closing = true;
        service.mainHandler.post(new ResultRunnable(this, webSocket, generation, code, reason));
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable error, Response response) {
        stopHeartbeat();
        Exception failure = error instanceof Exception ? (Exception) error : new Exception(error);
        service.mainHandler.post(new TaskRunnable2(this, webSocket, generation, failure, rotation ? 6 : 8));
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        stopHeartbeat();
        service.mainHandler.post(new ResultRunnable(this, generation, webSocket, code, reason));
    }
}
