/*
 * Handles two kinds of session event on the assistant service, each delivered as a session number
 * and a reason string. Both branches act only when isCurrentSession accepts the number, so late
 * callbacks from an earlier session are ignored. The branches read and write the service's fields
 * directly and work through its scheduler, executor, queues and notification helpers. The retry
 * counter in connectionStatus.code is shared between them: teardown resets it to 0, and each
 * disconnect raises it by one.
 */
package app.live;

import auth.ErrorCodes;

import com.obtaza.ailive.AssistantForegroundService;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

/** 模式 0：会话鉴权失效时的清理；其他：会话断线后的重连提示与调度。 */
public final class AssistantStateConsumer implements BiConsumer {
    /**
     * Selects the branch in accept: 0 runs auth-loss teardown, and every other value runs
     * disconnect handling.
     */
    public final int mode;
    public final AssistantForegroundService service;

    public AssistantStateConsumer(AssistantForegroundService service, int mode) {
        this.mode = mode;
        this.service = service;
    }

    @Override
    public final void accept(Object obj, Object obj2) {
        boolean persistent = false;
        switch (this.mode) {
            case 0: {
                AssistantForegroundService service = this.service;
                int session = ((Integer) obj).intValue();
                String reason = (String) obj2;
                // Read before any cleanup so that onSessionEnded receives the generation seen when
                // the event arrived.
                int generation = service.sessionGeneration;
                if (service.isCurrentSession(session)) {
                    service.reconnectScheduler.reset();
                    // Stream id and room title are copied here because the active fields are
                    // blanked further down, while the main-thread task and the blocked
                    // notification still need them.
                    String streamId = service.activeStreamId;
                    String roomTitle = service.activeRoomTitle;
                    service.sessionEpoch++;
                    service.resumeRequested = false;
                    service.setListening(false);
                    service.playbackActive = false;
                    service.playbackPrepared = false;
                    service.authBlocked = true;
                    StatusHolder statusHolder = service.connectionStatus;
                    // Resetting the attempt counter to 0 makes the first disconnect of a later
                    // session count as attempt 1.
                    statusHolder.code = 0;
                    statusHolder.flag = false;
                    // Pending timers and reconnects are cancelled first, and only then is audio
                    // stopped and every queue and buffer emptied.
                    service.cancelScheduledWork();
                    service.cancelConnectionChecks();
                    service.cancelReconnect();
                    service.stopAudio();
                    service.clearPendingReplies();
                    service.audioQueue.reset();
                    service.replyQueue.clear();
                    service.messageBuffer.clear();
                    service.setCurrentReply(null);
                    // The main-thread task receives the saved stream id and the auth failure
                    // reason.
                    ErrorCodes.runOnMain(new PlaybackTask3((Object) service, streamId, reason, 2));
                    service.pendingStreamId = "";
                    service.pendingRoomTitle = "";
                    // Uses the saved roomTitle, because activeRoomTitle is cleared right after
                    // this call.
                    service.postNotification(new ChannelConfig("blocked", service.getString(2131886768), service.getString(2131886747), false, roomTitle, service.account.username, service.account.tenantRole, service.getString(2131887937), service.getString(2131887864), false), false);
                    service.activeStreamId = "";
                    service.activeStreamName = "";
                    service.activeRoomTitle = "";
                    // Saving runs after the active ids are blanked, so the stored state holds
                    // empty ids. The recovery record is cleared before the end-of-session
                    // callback.
                    service.saveState();
                    LiveHelpers.clearLiveSessionRecovery(service);
                    service.onSessionEnded(generation);
                }
                break;
            }
            default: {
                AssistantForegroundService service = this.service;
                int session = ((Integer) obj).intValue();
                String reason = (String) obj2;
                long[] durations = AssistantForegroundService.DURATIONS;
                // A disconnect is handled only when it belongs to the current session, the service
                // is running, and the reconnect scheduler is not paused.
                if (service.isCurrentSession(session) && service.isRunning() && !service.reconnectScheduler.isPaused()) {
                    StatusHolder statusHolder = service.connectionStatus;
                    statusHolder.flag = false;
                    // The first disconnect gives attempt 1, the second gives 2, and so on, until
                    // teardown resets the count.
                    int attempt = statusHolder.code + 1;
                    statusHolder.code = attempt;
                    // A session counts as persistent when live, playback, speech or a resume
                    // request is active. Persistent sessions retry without the three-attempt
                    // limit.
                    if (service.liveRunning || service.playbackActive || service.speechActive || service.resumeRequested) {
                        persistent = true;
                    }
                    if (persistent) {
                        Future future = service.pendingReconnect;
                        // A new reconnect is scheduled unless one is already pending, not yet
                        // done, for this same session.
                        if (future == null || future.isDone() || service.pendingReconnectSession != session) {
                            service.scheduleReconnect(session, 10L);
                        }
                    }
                    // 非持续会话最多重试 3 次，之后只提示已断开
                    if (!persistent && attempt > 3) {
                        // Reached only on the fourth or later disconnect of a non-persistent
                        // session. It posts a final disconnected notice and schedules no retry.
                        service.postNotification(new ChannelConfig("disconnected", service.getString(2131888000), service.decorateStatusText(service.getString(2131887999)), true, service.activeRoomTitle, service.account.username, service.account.tenantRole, service.notificationActionLabel(), service.getString(2131887864), service.paused), false);
                    } else {
                        // Delay in seconds. Non-persistent: min(3, attempt), which gives 1, 2 or 3
                        // for attempts 1 to 3. Persistent: the attempt number clamped to 1..30, so
                        // attempt 5 waits 5 s and attempt 45 waits 30 s.
                        long min = Math.min(persistent ? 30L : 3L, persistent ? Math.max(1L, Math.min(attempt, 30)) : Math.min(3, attempt));
                        // Each one-shot flag is cleared when used, so it shapes a single retry
                        // only. The immediate flag is checked second, so it wins when both are
                        // set.
                        if (service.fastRetryOnce) {
                            service.fastRetryOnce = false;
                            min = Math.min(min, 2L);
                        }
                        if (service.immediateRetryOnce) {
                            service.immediateRetryOnce = false;
                            min = 0;
                        }
                        // A disconnect caused by a room switch gets its own title and text instead
                        // of the attempt count.
                        boolean roomSwitch = service.roomSwitchSession == session;
                        // The status text gets the attempt number, the cap (999 for persistent, 3
                        // otherwise) and the delay, for example 2, 3 and 2 on a second
                        // non-persistent disconnect.
                        service.postNotification(new ChannelConfig("disconnected", service.getString(roomSwitch ? 2131887988 : 2131888002), service.decorateStatusText(roomSwitch ? service.getString(2131887997) : service.getString(2131888001, Integer.valueOf(attempt), Integer.valueOf(persistent ? 999 : 3), Long.valueOf(min))), true, service.activeRoomTitle, service.account.username, service.account.tenantRole, service.notificationActionLabel(), service.getString(2131887864), service.paused), false);
                        // The earlier retry is cancelled without interrupting it, so at most one
                        // delayed retry stays scheduled.
                        Future pending = service.reconnectFuture;
                        if (pending != null) {
                            pending.cancel(false);
                        }
                        // Runs the retry task for this session on the service executor after the
                        // computed delay. A delay of 0 runs it as soon as possible.
                        service.reconnectFuture = service.executor.schedule(new ServiceTask2(service, session, 15), min, TimeUnit.SECONDS);
                    }
                }
                break;
            }
        }
    }
}
