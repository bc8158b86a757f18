/*
 * Two-stage sync of a pause or resume output request with the live session, guarded by
 * `RetryScheduler.generation`. Kind 0 makes the network call only if its generation is still
 * current and the assistant's session, live flag and token still match. It then posts a kind 1
 * task carrying any `ServiceException` to `scheduler.listener`. Kind 1 classifies the error and,
 * under the scheduler lock, either bumps the generation and schedules the next attempt or resets.
 * It then logs success, reports a rejection in the assistant's published state, or logs the retry.
 * A task whose generation has moved on returns without effect.
 */
package app.live;

import android.util.Log;

import com.obtaza.ailive.AssistantForegroundService;

import app.dispatch.JsonBodies;

import java.util.concurrent.RejectedExecutionException;

// Kind 0 sends a merchant intent to the server, kind 1 handles the outcome and schedules retries.
public final class IntentSyncTask implements Runnable {

    public final int kind;

    /**
     * Holds the generation counter shared by both stages; in this code every read and change of it
     * is synchronized on the scheduler.
     */
    public final RetryScheduler service;

    /**
     * Snapshot of `scheduler.generation` taken when this attempt was created. A mismatch means the
     * attempt is superseded and the task returns.
     */
    public final long generation;

    /**
     * Attempt number of this try; kind 1 schedules `attempt + 1`.
     */
    public final int attempt;

    /**
     * 1 posts pause-output and any other value resume-output; on rejection, 2 also resets the
     * intent notice.
     */
    public final int intentType;

    public final JsonBodies context;

    public final Object payload;

    /**
     * Kind 1 constructor: carries the outcome, where a null exception means the call succeeded.
     */
    public IntentSyncTask(RetryScheduler retryScheduler, long generation, int attempt, int intentType, JsonBodies jsonBodies, ServiceException serviceException) {
        this.kind = 1;
        this.service = retryScheduler;
        this.generation = generation;
        this.attempt = attempt;
        this.intentType = intentType;
        this.context = jsonBodies;
        this.payload = serviceException;
    }

    public IntentSyncTask(RetryScheduler retryScheduler, long generation, int attempt, int intentType, AuthorizedRequestTask authorizedRequestTask, JsonBodies jsonBodies) {
        this.kind = 0;
        this.service = retryScheduler;
        this.generation = generation;
        this.attempt = attempt;
        this.intentType = intentType;
        this.payload = authorizedRequestTask;
        this.context = jsonBodies;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        ServiceException failure = null;
        int rejected = 1;
        switch (kind) {
            case 0: {
                RetryScheduler scheduler = this.service;
                long generation = this.generation;
                int attempt = this.attempt;
                int intentType = this.intentType;
                AuthorizedRequestTask request = (AuthorizedRequestTask) this.payload;
                JsonBodies context = this.context;
                // The generation is checked under the lock, but the lock is released before the
                // network call, so the call never holds the scheduler lock.
                synchronized (scheduler) {
                    if (generation != scheduler.generation) {
                        return;
                    }
                }
                AssistantForegroundService assistant = (AssistantForegroundService) context.service;
                int sessionId = context.sessionId;
                String token = (String) context.token;
                long[] delays = AssistantForegroundService.DELAYS;
                // The request is sent only while the assistant still has this session, live output
                // is on, and the stored token is non-empty and equal to the current one.
                if (assistant.isSessionCurrent(sessionId) && assistant.liveActive && !token.isEmpty() && token.equals(assistant.sessionToken)) {
                    try {
                        LiveSessionClient client = (LiveSessionClient) request.owner;
                        String label = (String) request.first;
                        String input = (String) request.second;
                        if (intentType == 1) {
                            // Both actions send an empty JSON object body. A `ServiceException` is
                            // kept as the failure; other exceptions are not caught here.
                            client.postSessionAction(label, input, "pause-output", "{}");
                        } else {
                            client.postSessionAction(label, input, "resume-output", "{}");
                        }
                    } catch (ServiceException serviceException) {
                        failure = serviceException;
                    }
                    try {
                        // The outcome goes to the listener executor as a kind 1 task with the same
                        // generation and attempt; `failure` stays null on success.
                        scheduler.listener.execute(new IntentSyncTask(scheduler, generation, attempt, intentType, context, failure));
                    } catch (RejectedExecutionException rejectedExecutionException) {
                        // executor already shut down; the result is dropped
                    }
                } else {
                    // When the session is gone, the scheduler is reset only if no newer generation
                    // has taken over in the meantime.
                    synchronized (scheduler) {
                        if (generation == scheduler.generation) {
                            scheduler.reset();
                        }
                    }
                }
                return;
            }
            default: {
                RetryScheduler scheduler = this.service;
                long generation = this.generation;
                int attempt = this.attempt;
                int intentType = this.intentType;
                JsonBodies context = this.context;
                ServiceException error = (ServiceException) this.payload;
                // client errors are final, except timeouts, rate limits and known conflicts
                if (error != null) {
                    int errorCode = error.errorCode;
                    String action = error.action;
                    // A null error takes the success path. A status of 500, 0 or 429 is retried,
                    // and 404 is rejected. A 409 is rejected unless its trimmed action is in
                    // `nonRetryableCodes`, in which case it is retried.
                    if (errorCode >= 400 && errorCode < 500 && errorCode != 401 && errorCode != 408 && errorCode != 425 && errorCode != 429) {
                        String trimmed = action == null ? "" : action.trim();
                        if (errorCode == 409 && RetryScheduler.nonRetryableCodes.contains(trimmed)) {
                            rejected = 0;
                        }
                    } else {
                        rejected = 0;
                    }
                } else {
                    rejected = 0;
                }
                int nextAttempt = attempt + 1;
                synchronized (scheduler) {
                    long current = scheduler.generation;
                    if (generation != current) {
                        return;
                    }
                    // A retry bumps the generation inside the lock and passes the new value to
                    // `scheduleRetry`, so any pending task holding the old value fails its
                    // generation check. Success and rejection both reset.
                    if (error != null && rejected == 0) {
                        scheduler.scheduleRetry(nextAttempt, scheduler.generation = current + 1L);
                    } else {
                        scheduler.reset();
                    }
                }
                // Logging and state publishing happen after the lock is released.
                if (error == null) {
                    Log.i("AiLiveAssistant", "Merchant intent synced. intent=" + ListUtils.intentName(intentType) + " attempt=" + attempt);
                } else if (rejected != 0) {
                    AssistantForegroundService assistant = (AssistantForegroundService) context.service;
                    int sessionId = context.sessionId;
                    String token = (String) context.token;
                    long[] delays = AssistantForegroundService.DELAYS;
                    if (assistant.isSessionCurrent(sessionId) && assistant.liveActive && !token.isEmpty() && token.equals(assistant.sessionToken)) {
                        Log.w("AiLiveAssistant", "Merchant intent rejected by server. intent=" + ListUtils.intentName(intentType) + " " + error.hint);
                        // A rejected intent of type 2 clears `intentRequested` and the notice when
                        // the controller is not active.
                        if (intentType == 2 && !assistant.controller.active) {
                            assistant.intentRequested = false;
                            assistant.updateNotice(null);
                        }
                        // The published config keeps name, url, path and query from
                        // `currentConfig`, and sets the error text from
                        // `describeError(error.detail)`.
                        assistant.publishState(new ChannelConfig(assistant.currentConfig.name, assistant.currentConfig.url,
                                assistant.describeError(error.detail), true, assistant.sessionToken, assistant.currentConfig.path,
                                assistant.currentConfig.query, assistant.currentStatus(), assistant.getString(2131887864), true), false);
                    }
                } else {
                    long delay;
                    if (nextAttempt < 0) {
                        delay = 0L;
                    } else {
                        long[] retryDelays = RetryScheduler.retryDelays;
                        // The logged delay is `retryDelays[nextAttempt]`, capped at index 5. For
                        // example, `nextAttempt` 2 logs `retryDelays[2]`, 9 logs `retryDelays[5]`,
                        // and a negative value logs 0.
                        delay = nextAttempt < 6 ? retryDelays[nextAttempt] : retryDelays[5];
                    }
                    Log.w("AiLiveAssistant", "Merchant intent sync failed, retrying. intent=" + ListUtils.intentName(intentType)
                            + " nextAttempt=" + nextAttempt + " delayMs=" + delay + " " + error.hint);
                }
                return;
            }
        }
    }
}
