/*
 * Runs one step of the foreground service's playback, session or retry work, chosen by an action
 * code. requestId means different things per code: a session attempt, a start id, or a count of
 * test comments. Many codes only pass a follow-up ServiceTask2 to the retry controller, forming
 * chains. These are 19→0→2 and 4→8→9, both ending in playNext, plus 10→11→12 (refreshSession),
 * 15→17 (heartbeat), 20→1 and 21→3. The other codes act directly on service fields, and unknown
 * codes go to retryLater.
 */
package app.live;

import android.os.SystemClock;
import android.util.Log;

import com.obtaza.ailive.AssistantForegroundService;
import com.obtaza.ailive.R;

import java.util.UUID;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

public final class ServiceTask2 implements Runnable {
    public final int action;
    public final AssistantForegroundService service;
    public final int requestId;

    public ServiceTask2(AssistantForegroundService service, int requestId, int action) {
        this.action = action;
        this.service = service;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        // Codes 0, 8, 11 and 15 wrap their follow-up in runIfAllowed with the request id, while 4,
        // 10, 19, 20 and 21 hand it to execute.
        switch (action) {
            case 0:
                this.service.retryController.runIfAllowed(
                        requestId,
                        new ServiceTask2(this.service, requestId, 2)
                );
                break;
            case 1: {
                AssistantForegroundService owner = this.service;
                int attempt = requestId;
                RetryController controller = owner.retryController;
                // A session check is scheduled only for attempts that retryCodes accepts, while
                // the controller is stopped and no resume is pending; setting resumePending stops
                // repeat tasks from scheduling a second check.
                if (controller.retryCodes.test(attempt)) {
                    if (controller.stopped && !controller.resumePending) {
                        synchronized (controller.state) {
                            controller.state.flag = true;
                        }

                        controller.resumePending = true;
                        // The generation read now goes to SessionCheckTask with code 0, which runs
                        // 2000 ms later, so the check carries the value from scheduling time.
                        final long generation = controller.generation;

                        try {
                            controller.scheduler
                                    .schedule(
                                            new SessionCheckTask(
                                                    controller,
                                                    attempt,
                                                    generation,
                                                    0
                                            ),
                                            2000L,
                                            TimeUnit.MILLISECONDS
                                    );
                        } catch (RejectedExecutionException error) {
                            // If the scheduler refuses the task, the controller is reset rather
                            // than keeping resumePending set with nothing scheduled.
                            controller.reset();
                        }
                    }
                }

                return;
            }
            case 2:
                this.service.playNext(requestId);
                break;
            case 3: {
                AssistantForegroundService current = this.service;
                int attempt = requestId;
                // Read at entry, so the start id stopped at the end is the one that was current
                // when this task ran.
                final int startId = current.latestStartId;
                // Only the current session is torn down; a task from an older session returns
                // without effect.
                if (!current.isCurrentSession(attempt)) {
                    return;
                }

                current.retryController.reset();
                // Kept locally because liveRoomId is cleared further down, but the blocked status
                // still shows the room.
                final String roomId = current.liveRoomId;
                ++current.sessionEpoch;
                current.sessionActive = false;
                current.setForegroundActive(false);
                current.reconnectPending = false;
                current.linkConnected = false;
                current.blocked = true;
                current.recoveryState.code = 0;
                current.recoveryState.flag = false;
                current.cancelReconnect();
                current.cancelHeartbeat();
                current.cancelTokenRotation();
                current.cancelPlayback();
                current.cancelPendingWork();
                current.audioQueue.reset();
                current.heartbeatTimer.cancel();
                current.reconnectTimer.cancel();
                current.setCurrentItem(null);
                current.currentScriptId = "";
                current.currentScriptText = "";
                // The blocked status carries the auth-required and repair texts along with the
                // current status's path and query.
                current.publishStatus(
                        new ChannelConfig(
                                "blocked",
                                current.getString(R.string.live_audio_playback_blocked_count),
                                current.getString(R.string.live_reconnect_auth_required),
                                false,
                                roomId,
                                current.currentStatus.path,
                                current.currentStatus.query,
                                current.getString(R.string.live_rotation_action_repair),
                                current.getString(R.string.live_token_repair_sent),
                                false
                        ),
                        false
                );
                // Server URL, token and room are cleared before saveSessionState, so the saved
                // state holds none of them, and recovery data is removed before the service stops
                // for startId.
                current.liveServerUrl = "";
                current.liveSessionToken = "";
                current.liveRoomId = "";
                current.saveSessionState();
                LiveHelpers.clearLiveSessionRecovery(current);
                current.stopForStartId(startId);
                break;
            }
            case 4:
                this.service.retryController.execute(new ServiceTask2(this.service, requestId, 8));
                break;
            case 5:
                // A failed auth rotation only logs and retries; playback is left running.
                Log.w("AiLiveAssistant", "Authentication rotation attempt failed; active playback is retained.");
                this.service.retryAuthRotation(requestId);
                break;
            case 6:
                AssistantForegroundService current = this.service;
                int startId = requestId;
                // Stops only if no newer start has arrived. Example: a task made with start id 3
                // while latestStartId is now 4 keeps the service up; a latestStartId of 0 or 3
                // stops it.
                if (current.latestStartId > 0 && current.latestStartId != startId) {
                    Log.i("AiLiveAssistant", "New go-live reached onStartCommand before stopSelf; leaving the service up.");
                } else {
                    current.lifecycle.service.stopSelf();
                }
                break;
            case 7:
                this.service.reconnect("immediate", requestId);
                break;
            case 8:
                this.service.retryController.runIfAllowed(
                        requestId,
                        new ServiceTask2(this.service, requestId, 9)
                );
                break;
            case 9:
                this.service.playNext(requestId);
                break;
            case 10:
                this.service.retryController.execute(new ServiceTask2(this.service, requestId, 11));
                break;
            case 11:
                this.service.retryController.runIfAllowed(
                        requestId,
                        new ServiceTask2(this.service, requestId, 12)
                );
                break;
            case 12:
                this.service.refreshSession(requestId);
                break;
            case 13:
                AssistantForegroundService service = this.service;
                int attemptId = requestId;
                // requestId is the number of test comments. A value of 1 or less publishes
                // "unavailable", and so does a session that is not started or lacks a server URL
                // or room.
                if (attemptId <= 1) {
                    service.publishTestUnavailable();
                } else if (!service.liveStarted
                        || service.liveServerUrl.isEmpty()
                        || service.liveRoomId.isEmpty()) {
                    service.publishTestUnavailable();
                } else {
                    String state = service.currentStatus.name;
                    // Tests run only when the status is secure, its name is running or
                    // running_degraded, and the link is up; otherwise the current display status
                    // is published again.
                    if (!service.currentStatus.secure
                            || (!"running".equals(state) && !"running_degraded".equals(state))
                            || !service.linkConnected) {
                        service.publishStatus(service.currentDisplayStatus(), false);
                    } else {
                        service.publishStatus(service.runningStatus(
                                service.getString(R.string.live_control_test_preparing),
                                service.currentActionLabel()
                        ), false);
                        // Example: requestId 3 posts three comments to liveRoomId whose text ends
                        // in " #1", " #2" and " #3", each with a new random UUID.
                        String accountId = service.liveRoomId;
                        try {
                            // Sends one numbered test comment per requested attempt.
                            for (int index = 0; index < attemptId; index++) {
                                service.liveApi.postMockComment(
                                        service.liveServerUrl,
                                        accountId,
                                        DistributorInfo.defaultInfo(service).key,
                                        DistributorInfo.defaultInfo(service).token
                                                + " #" + (index + 1),
                                        UUID.randomUUID().toString()
                                );
                            }
                            Log.i("AiLiveAssistant", "Requested test playback sequence.");
                            service.publishStatus(service.runningStatus(
                                    service.getString(R.string.live_control_test_requested),
                                    service.currentActionLabel()
                            ), false);
                        } catch (ServiceException error) {
                            Log.w("AiLiveAssistant", "Test playback sequence request failed.");
                            // A failure ends the loop, and comments already posted stay posted.
                            // The status keeps its name but shows the described error and is
                            // marked with the repair text.
                            service.publishStatus(new ChannelConfig(
                                    service.currentStatus.name,
                                    service.currentStatus.url,
                                    service.describeError(error.detail),
                                    true,
                                    service.liveRoomId,
                                    service.currentStatus.path,
                                    service.currentStatus.query,
                                    service.currentActionLabel(),
                                    service.getString(R.string.live_token_repair_sent),
                                    service.paused
                            ), false);
                        }
                    }
                }
                break;
            case 14:
                this.service.runHeartbeat(requestId);
                break;
            case 15:
                this.service.retryController.runIfAllowed(
                        requestId,
                        new ServiceTask2(this.service, requestId, 17)
                );
                break;
            case 16: {
                AssistantForegroundService owner = this.service;
                int attempt = requestId;
                // Acts only for the current session while live is running and the link is down.
                if (owner.isCurrentSession(attempt) && owner.isLiveRunning() && !owner.linkConnected) {
                    if (owner.recovering) {
                        long elapsed = owner.recoveryStartedAt;
                        // A recoveryStartedAt of 0 or less gives an elapsed time of 0, which
                        // counts as recent. Example: recovery that began 9000 ms ago leads to
                        // scheduleLinkCheck(attempt, 2); at 16000 ms a link_down failure is
                        // reported.
                        elapsed = elapsed > 0L
                                ? SystemClock.elapsedRealtime() - elapsed
                                : 0L;
                        // Recovery started less than 15 seconds ago: check the link again later.
                        if (elapsed < 15000L) {
                            owner.scheduleLinkCheck(attempt, 2L);
                            return;
                        }
                    }

                    owner.reportFailure("link_down", owner.getString(R.string.live_disconnected));
                }
                break;
            }
            // Codes 14, 17 and 18 all run the heartbeat, just as 2 and 9 both call playNext.
            case 17:
                this.service.runHeartbeat(requestId);
                break;
            case 18:
                this.service.runHeartbeat(requestId);
                break;
            case 19:
                this.service.retryController.execute(new ServiceTask2(this.service, requestId, 0));
                break;
            case 20:
                this.service.retryController.execute(new ServiceTask2(this.service, requestId, 1));
                break;
            case 21:
                this.service.retryController.execute(new ServiceTask2(this.service, requestId, 3));
                break;
            // Any other code, including values above 21, is passed to retryLater with the request
            // id.
            default:
                this.service.retryController.retryLater(requestId);
        }
    }
}
