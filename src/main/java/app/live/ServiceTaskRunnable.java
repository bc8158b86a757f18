/*
 * Heartbeat tasks for an AssistantForegroundService, each bound to a session sequence number and
 * one WebSocket. Mode 0 reports a failed heartbeat send through onSubscribeError with an
 * IOException. Any other mode sends a heartbeat, but only while that sequence is the current
 * session, the service is streaming, heartbeats are enabled and the socket is still the active
 * one.
 */
package app.live;

import com.obtaza.ailive.AssistantForegroundService;

import java.io.IOException;

import okhttp3.WebSocket;

public final class ServiceTaskRunnable implements Runnable {
    public final int mode;
    public final AssistantForegroundService service;
    public final int sequence;
    public final WebSocket subscriber;

    public ServiceTaskRunnable(AssistantForegroundService service, int sequence, WebSocket subscriber, int mode) {
        this.mode = mode;
        this.service = service;
        this.sequence = sequence;
        this.subscriber = subscriber;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                AssistantForegroundService assistantForegroundService = service;
                int i = sequence;
                WebSocket scriptSlot = subscriber;
                long[] jArr = AssistantForegroundService.RECONNECT_DELAYS_MS;
                // The error is reported with the sequence and socket captured in this task, not
                // with the service's current ones.
                assistantForegroundService.onSubscribeError(i, scriptSlot, new IOException("Could not send subscriber heartbeat."));
                break;
            default:
                AssistantForegroundService assistantForegroundService2 = service;
                int i2 = sequence;
                WebSocket scriptSlot2 = subscriber;
                long[] jArr2 = AssistantForegroundService.RECONNECT_DELAYS_MS;
                // The identity check against activeSocket stops a task queued for an older
                // connection from sending on a newer one.
                if (assistantForegroundService2.isCurrentSession(i2) && assistantForegroundService2.isStreaming() && assistantForegroundService2.heartbeatEnabled && scriptSlot2 == assistantForegroundService2.activeSocket) {
                    assistantForegroundService2.sendHeartbeat();
                }
                break;
        }
    }
}
