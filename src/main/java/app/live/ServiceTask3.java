/*
 * Runs the go-live wait heartbeat for the service. The relay kind submits the check to the
 * service's ioExecutor. The check kind stops waiting when its generation, session or waiting flag
 * is stale. It also forces a reconnect after 8 s of downlink silence, and otherwise sends one
 * heartbeat over the open socket.
 */
package app.live;

import okhttp3.WebSocket;
import android.os.SystemClock;
import android.util.Log;

import com.obtaza.ailive.AssistantForegroundService;

import java.io.IOException;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONException;

public final class ServiceTask3 implements Runnable {
    public final int kind;
    public final AssistantForegroundService service;
    public final int generation;
    public final ServiceSession socket;

    public ServiceTask3(AssistantForegroundService service, int generation, ServiceSession socket, int kind) {
        this.kind = kind;
        this.service = service;
        this.generation = generation;
        this.socket = socket;
    }

    @Override
    public final void run() {
        // Kind 0 is the check itself. Every other kind only submits a kind 0 copy with the same
        // service, generation and session.
        switch (this.kind) {
        case 0:
            AssistantForegroundService service = this.service;
            int generation = this.generation;
            ServiceSession socket = this.socket;
            // All three conditions must still hold: a task created for an older generation or
            // another session ends the wait instead of sending.
            boolean current = service.isCurrentGeneration(generation)
                    && service.goLiveSession == socket
                    && service.awaitingGoLive;
            if (!current) {
                service.stopGoLiveWait();
                return;
            }
            WebSocket webSocket = service.webSocket;
            // A missing or closed socket skips this round without ending the wait.
            if (webSocket == null || !service.socketOpen) {
                return;
            }
            // 下行静默超过 8 秒时视为死连接并重连。
            long now = SystemClock.elapsedRealtime();
            long lastDownlinkAt = service.lastDownlinkAt;
            // A lastDownlinkAt of 0 never counts as silence. Example: last downlink at 1000 ms and
            // now 9500 ms gives 8500 ms, which is over the limit.
            boolean silent = lastDownlinkAt > 0L && now - lastDownlinkAt > 8_000L;
            if (silent) {
                Log.w("AiLiveAssistant", "Go-live wait: no downlink for " + (now - service.lastDownlinkAt) + " ms; treating "
                        + "the WebSocket as dead and reconnecting now.");
                // The flag is set before onSocketFailure runs, so that handler sees the reconnect
                // request.
                service.reconnectPending = true;
                service.onSocketFailure(generation, webSocket, new IOException("Go-live wait WebSocket went silent."));
                return;
            }
            try {
                // The heartbeat carries the session, connection, run and epoch identifiers
                // together with the current state.
                String heartbeat = PlaybackProtocol.buildHeartbeatMessage(service.liveSessionId, service.connectionId,
                        service.runId, service.sessionEpoch, service.subscriberEpoch, service.currentState(), null);
                webSocket.send(heartbeat);
            } catch (JSONException | IllegalArgumentException invalid) {
                // 心跳构造失败时跳过这一次发送。
            }
            return;
        default:
            AssistantForegroundService service2 = this.service;
            int generation2 = this.generation;
            ServiceSession socket2 = this.socket;
            try {
                // A rejected submission drops this round of the check without retrying.
                service2.ioExecutor.execute(new ServiceTask3(service2, generation2, socket2, 0));
            } catch (RejectedExecutionException ignored) {
                // executor 已不接收新任务时忽略。
            }
            return;
        }
    }
}
