/*
 * Gates retry and error reporting for an auth resume flow by error code. retryCodes decides which
 * codes are handled at all. reset bumps generation and clears resumePending, stopped and the
 * shared state flag, the flag under its own lock. Work runs on the executor, and a rejected task
 * triggers reset instead of an exception.
 */
package app.live;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;

public final class RetryController {
    public final FlagHolder state;
    public final Executor executor;
    public final ScheduledExecutorService scheduler;
    public final ForegroundServiceCheck retryCodes;
    public final ForegroundServiceListener recovery;
    public final AssistantStateConsumer reporter;
    public final ForegroundServiceCheck resumeCodes;
    public final AssistantStateConsumer errorReporter;
    public long generation;
    public volatile boolean stopped;
    public boolean resumePending;

    public RetryController(FlagHolder state, ScheduledExecutorService scheduler, Executor executor, ForegroundServiceCheck retryCodes, ForegroundServiceListener recovery, AssistantStateConsumer reporter, ForegroundServiceCheck resumeCodes, AssistantStateConsumer errorReporter) {
        this.state = state;
        this.scheduler = scheduler;
        this.executor = executor;
        this.retryCodes = retryCodes;
        this.recovery = recovery;
        this.reporter = reporter;
        this.resumeCodes = resumeCodes;
        this.errorReporter = errorReporter;
    }
    public final void execute(Runnable command) {
        try {
            this.executor.execute(command);
        } catch (RejectedExecutionException ignored) {
            reset();
        }
    }

    /**
     * Returns true only when a resume was pending and not stopped, clearing it and the shared
     * flag; otherwise it changes nothing and returns false.
     */
    public final boolean clearPendingResume() {
        if (!this.resumePending || this.stopped) return false;
        this.resumePending = false;
        // The flag is written under the FlagHolder's own lock, as in reset.
        synchronized (this.state) {
            this.state.flag = false;
        }
        return true;
    }
    public final void report(String phase, int errorCode) {
        if (!this.retryCodes.test(errorCode)) return;
        if (this.stopped) return;
        this.errorReporter.accept(errorCode, phase);
    }
    public final void retryLater(int errorCode) {
        if (!this.retryCodes.test(errorCode)) return;
        reset();
        // Reset comes first, so stopped is false and the report below goes through for any
        // accepted code.
        report("auth_resume_retry_later", errorCode);
    }
    public final void reset() {
        this.generation++;
        this.stopped = false;
        this.resumePending = false;
        synchronized (this.state) {
            this.state.flag = false;
        }
    }
    /**
     * Runs r on the calling thread, only for accepted codes and only while not stopped.
     */
    public final void runIfAllowed(int errorCode, Runnable r) {
        if (!this.retryCodes.test(errorCode)) return;
        if (this.stopped) return;
        r.run();
    }
}
