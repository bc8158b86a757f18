/*
 * Schedules delayed retries of the current AuthorizedRequestTask and JsonBodies callback on the
 * host's scheduled executor, and keeps one pending task in pendingTask. reset and restartNow bump
 * generation and cancel the pending task before anything new is scheduled. Each IntentSyncTask is
 * built with the generation, attempt and state current when it is scheduled.
 */
package app.live;

import app.common.ItemFactory;
import app.common.RowCallback;

import app.dispatch.JsonBodies;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class RetryScheduler {
    /**
     * Backoff in milliseconds indexed by attempt: attempt 3 waits 4000 ms, and every attempt from
     * 5 up waits the last entry, 15000 ms.
     */
    public static final long[] retryDelays = new long[]{0L, 1_000L, 2_000L, 4_000L, 8_000L, 15_000L};
    public static final Set nonRetryableCodes = Collections.unmodifiableSet(new HashSet(Arrays.asList("SUBSCRIBER_NOT_READY", "CLIENT_NOT_READY", "STALE_SUBSCRIBER", "STALE_EPOCH", "ACTIVATION_BARRIER_CLOSED", "REAL_OUTPUT_BUSY", "OUTPUT_SUBSCRIBER_BUSY", "OUTPUT_SUBSCRIBER_UNAVAILABLE")));
    public final RowCallback host;
    public final ThreadExecutor listener;
    public int state;
    public Cancellable pendingTask;
    public long generation;
    public AuthorizedRequestTask request;
    public JsonBodies callback;

    public RetryScheduler(RowCallback host, ThreadExecutor listener) {
        this.host = host;
        this.listener = listener;
    }

    /**
     * Clearing request and callback makes scheduleRetry do nothing until both are set again; state
     * 0 has the same effect.
     */
    public final void reset() {
        ++this.generation;
        Cancellable cancellable = this.pendingTask;
        this.pendingTask = null;
        if (cancellable != null) {
            cancellable.cancel();
        }
        this.state = 0;
        this.request = null;
        this.callback = null;
    }

    public final synchronized boolean isActive() {
        return this.state == 2;
    }

    /**
     * Acts only in state 2 with a request and callback in place. The retry is scheduled as attempt
     * 0, whose delay is 0 ms.
     */
    public final synchronized void restartNow() {
        if (this.state == 2 && this.request != null && this.callback != null) {
            ++this.generation;
            Cancellable cancellable = this.pendingTask;
            this.pendingTask = null;
            if (cancellable != null) {
                cancellable.cancel();
            }
            this.scheduleRetry(0, this.generation);
        }

    }

    public final void scheduleRetry(int attempt, long generation) {
        int currentState = this.state;
        AuthorizedRequestTask currentRequest = this.request;
        JsonBodies currentCallback = this.callback;
        if (currentState != 0 && currentRequest != null && currentCallback != null) {
            IntentSyncTask retry = new IntentSyncTask(this, generation, attempt, currentState, currentRequest, currentCallback);
            long delayMs;
            // Negative attempts also run with no delay.
            if (attempt < 0) {
                delayMs = 0L;
            } else if (attempt < retryDelays.length - 1) {
                delayMs = retryDelays[attempt];
            } else {
                delayMs = retryDelays[retryDelays.length - 1];
            }

            long scheduledDelayMs = delayMs;
            // host.owner must be a ScheduledExecutorService; any other object makes this cast
            // throw ClassCastException.
            ScheduledExecutorService scheduler = (ScheduledExecutorService)this.host.owner;

            Cancellable cancellable;
            try {
                ScheduledFuture future = scheduler.schedule(retry, scheduledDelayMs, TimeUnit.MILLISECONDS);
                cancellable = new RowCallback(8, future);
            } catch (RejectedExecutionException e) {
                cancellable = new ItemFactory(17);
            }

            this.pendingTask = cancellable;
        }

    }
}
