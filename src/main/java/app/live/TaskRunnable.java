/*
 * Runs two steps of a go-live start for GoLiveStartController. Kind 0 abandons a pending request
 * if it is still current. Every other kind runs the start on the calling thread and then posts the
 * outcome. The start waits up to 30 s for in-flight session writes, starts an intent, creates a
 * run with a fresh UUID, and then creates the live session unless cancelled. The outcome is packed
 * into a RunQueue whose capacity field carries the result code.
 */
package app.live;

import android.os.Handler;

import com.obtaza.ailive.BroadcastConfigActivity;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public final class TaskRunnable implements Runnable {
    public final int kind;
    public final GoLiveStartController session;
    public final RetryingFetcher request;

    public TaskRunnable(GoLiveStartController session, RetryingFetcher request, int kind) {
        this.kind = kind;
        this.session = session;
        this.request = request;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                GoLiveStartController session = this.session;
                RetryingFetcher request = this.request;
                // Acts only while this request is still the controller's payload, its locale is
                // null and its cursor is set; otherwise nothing happens.
                if ((RetryingFetcher) session.payload == request
                        && (BroadcastConfigResultHandler) request.locale == null
                        && (RunQueue) request.cursor != null) {
                    session.onAbandoned(request);
                }
                return;
            }
            default: {
                GoLiveStartController session = this.session;
                RetryingFetcher request = this.request;
                GoLiveStartArgs startArgs = (GoLiveStartArgs) request.store;
                AtomicBoolean cancelled = (AtomicBoolean) request.scriptId;
                // 非空校验 (lang)
                Objects.requireNonNull(cancelled);
                BroadcastConfigActivity activity = startArgs.activity;
                InteractionSession sess = startArgs.interactionSession;
                TrialListenContext acct = startArgs.trialContext;
                String videoId = startArgs.videoId;
                RequestBuilder preset = startArgs.preset;
                // Wait up to 30 s for in-flight session writes to drain before starting a new run.
                if (sess != null) {
                    long deadline = System.currentTimeMillis() + Math.max(0L, 30000L);
                    synchronized (sess.lock) {
                        // wait(remaining) returns on a notify or on timeout, so the loop re-reads
                        // inFlight and recomputes the time left. When the deadline passes, the
                        // start goes ahead with writes still pending.
                        while (sess.inFlight > 0) {
                            long remaining = deadline - System.currentTimeMillis();
                            if (remaining <= 0) {
                                break;
                            }
                            try {
                                sess.lock.wait(remaining);
                            } catch (InterruptedException e) {
                                // Restores the interrupt flag and stops waiting, so the start
                                // still proceeds.
                                Thread.currentThread().interrupt();
                                break;
                            }
                        }
                    }
                }
                // Result codes are 1 for success with the run id and LiveResult, 2 for
                // ServiceException, 3 for ApiException6, and 4 for cancelled.
                RunQueue result;
                try {
                    // Any other exception from these calls is not caught here and leaves this task
                    // without posting a result.
                    String runBody = activity.runApi.startIntent(
                            activity.backendUrl, activity.merchantId, activity.authToken, acct);
                    // Each call sends a fresh random UUID. A missing or blank runId becomes ""
                    // here, and createSession then receives null for it.
                    String runId = activity.runApi.createRun(activity.backendUrl, activity.merchantId,
                                    activity.authToken, UUID.randomUUID().toString(), runBody, acct)
                            .optString("runId", "").trim();
                    // If the flag is set by this point, createSession is skipped and the result
                    // carries code 4 with no LiveResult.
                    if (cancelled.get()) {
                        result = new RunQueue(4, "", null, null, null);
                    } else {
                        LiveResult liveResult = activity.liveApi.createSession(activity.backendUrl, activity.merchantId,
                                videoId, null, null, 0, runId.isEmpty() ? null : runId,
                                (Platform) preset.liveOptions, (ChannelsAccount) preset.channelsAccount);
                        result = new RunQueue(1, runId, liveResult, null, null);
                    }
                } catch (ServiceException e) {
                    result = new RunQueue(2, "", null, e, null);
                } catch (ApiException6 e) {
                    result = new RunQueue(3, "", null, null, e);
                }
                // The cancellation flag is read again after the calls, so a cancel that arrives
                // during them also reaches finishStart.
                if (((AtomicBoolean) request.scriptId).get()) {
                    GoLiveStartController.finishStart(request, result);
                }
                PlaybackAttemptLedger q = (PlaybackAttemptLedger) session.slot;
                // The outcome is always posted through the ledger's Handler, whether or not
                // finishStart ran.
                DeferredDispatch dispatch = new DeferredDispatch(session, request, result, 1);
                ((Handler) q.period).post(dispatch);
                return;
            }
        }
    }
}
