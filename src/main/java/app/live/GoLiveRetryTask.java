/*
 * Runs one of two go-live requests for an AssistantForegroundService session, chosen by which
 * constructor built it, and hands each outcome back through the service's callbackExecutor. Kind 0
 * fetches the session once and passes the result or the ServiceException to a DispatchTask2. Kind
 * 1 sends the start request and resends it with backoff while the session is still the service's
 * active, uncancelled session in the current epoch. It stops at the first error, at an answer of
 * priority 1 or 2, on cancellation, or on interrupt.
 */
package app.live;

import android.util.Log;

import com.obtaza.ailive.AssistantForegroundService;

public final class GoLiveRetryTask implements Runnable {
    /**
     * 0 from the constructor taking the client before the session, 1 from the one taking the
     * session first.
     */
    public final int kind;
    public final AssistantForegroundService service;
    public final ServiceSession session;
    public final LiveSessionClient link;

    public GoLiveRetryTask(AssistantForegroundService assistantForegroundService, LiveSessionClient liveSessionClient, ServiceSession serviceSession) {
        this.kind = 0;
        this.service = assistantForegroundService;
        this.link = liveSessionClient;
        this.session = serviceSession;
    }

    public GoLiveRetryTask(AssistantForegroundService assistantForegroundService, ServiceSession serviceSession, LiveSessionClient liveSessionClient) {
        this.kind = 1;
        this.service = assistantForegroundService;
        this.session = serviceSession;
        this.link = liveSessionClient;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                AssistantForegroundService session = this.service;
                LiveSessionClient liveSessionClient = this.link;
                ServiceSession servicesession = this.session;
                LiveResult result = null;
                ServiceException error = null;
                try {
                    result = liveSessionClient.fetchSession(servicesession.channelId, servicesession.sessionId);
                } catch (ServiceException e) {
                    error = e;
                }
                // A RuntimeException from execute, such as a rejected task on a shut-down
                // executor, is swallowed and the outcome is dropped.
                try {
                    session.callbackExecutor.execute(new DispatchTask2(session, servicesession, result, error, 2));
                    return;
                } catch (RuntimeException ignored) {
                    return;
                }
            default:
                AssistantForegroundService session2 = this.service;
                ServiceSession servicesession2 = this.session;
                LiveSessionClient liveSessionClient2 = this.link;
                int requestAttempt = 0;
                // Each pass re-checks that this session is still the one the service runs and that
                // its epoch is current, so a replaced or restarted session stops resending.
                while (!servicesession2.isCancelled() && session2.activeSession == servicesession2 && session2.isEpochCurrent(servicesession2.epoch)) {
                    Notice result2 = null;
                    ServiceException error2 = null;
                    try {
                        result2 = liveSessionClient2.startSession(servicesession2.channelId, servicesession2.sessionId);
                    } catch (ServiceException e) {
                        error2 = e;
                    }
                    if (error2 != null) {
                        try {
                            session2.callbackExecutor.execute(new PlaybackTask3(session2, servicesession2, error2, 5));
                            return;
                        } catch (RuntimeException ignored) {
                            return;
                        }
                    }
                    // Cancellation during the request drops the answer without dispatching it.
                    if (servicesession2.isCancelled()) {
                        return;
                    }
                    int priority = result2.priority;
                    // Priority 2 dispatches the LiveResult held in secondary and priority 1
                    // dispatches the whole Notice; any other priority is treated as no response
                    // and retried.
                    if (priority == 2) {
                        Log.i("AiLiveAssistant", "Go-live request answered 200 (already speaking). sessionId=" + servicesession2.sessionId + " preferenceApplied=" + result2.enabled);
                        PlaybackTask3 playbackRunnable = new PlaybackTask3(session2, servicesession2, (LiveResult) result2.secondary, 6);
                        try {
                            session2.callbackExecutor.execute(playbackRunnable);
                            return;
                        } catch (RuntimeException ignored) {
                            return;
                        }
                    } else if (priority == 1) {
                        PlaybackTask3 fatalRunnable = new PlaybackTask3(session2, servicesession2, result2, 7);
                        try {
                            session2.callbackExecutor.execute(fatalRunnable);
                            return;
                        } catch (RuntimeException ignored) {
                            return;
                        }
                    } else {
                        int requestAttempt2 = requestAttempt + 1;
                        // The delay index is the attempt minus one, capped at 3: attempts 1, 2 and
                        // 3 use entries 0, 1 and 2, and attempt 4 onward reuses entry 3.
                        long retryInMs = ViewUtils.backoffMillis[Math.min(Math.max(1, requestAttempt2) - 1, 3)];
                        Log.w("AiLiveAssistant", "Go-live request got no response; resending. sessionId=" + servicesession2.sessionId + " attempt=" + requestAttempt2 + " reason=" + result2.label + " retryInMs=" + retryInMs);
                        try {
                            Thread.sleep(retryInMs);
                            boolean waitLogged = false;
                            // After the delay, resending waits in 500 ms steps until the realtime
                            // link is ready and present, leaving early if the session stops being
                            // current; the outer loop condition then ends the task.
                            while (!session2.linkReady || session2.realtimeLink == null) {
                                if (servicesession2.isCancelled() || session2.activeSession != servicesession2 || !session2.isEpochCurrent(servicesession2.epoch)) {
                                    break;
                                }
                                if (!waitLogged) {
                                    Log.i("AiLiveAssistant", "Go-live resend waits for the realtime link to be ready again. sessionId=" + servicesession2.sessionId);
                                    waitLogged = true;
                                }
                                Thread.sleep(500L);
                            }
                            requestAttempt = requestAttempt2;
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            return;
                        }
                    }
                }
                return;
        }
    }
}
