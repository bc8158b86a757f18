/*
 * Runs one task at a time on a single daemon thread and refuses new work while the previous task
 * is unfinished. Each accepted submit and each cancel increments generation under the object lock,
 * and submit hands the new value to DispatchRunnable2 with the task and callback. mode changes
 * only the second argument given to DaemonThreadFactory and DispatchRunnable2; both branches
 * otherwise act the same.
 */
package app.live;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class SingleTaskExecutor {
    public final ThreadPoolExecutor executor;
    /**
     * Future of the last accepted task, or null after cancelPending; guarded by this.
     */
    public Future pending;
    public long generation;
    public final int mode;

    public SingleTaskExecutor(String threadName, int modeArg) {
        this.mode = modeArg;
        if (mode == 1) {
            // One thread, a queue of one and AbortPolicy: a rejected submit throws
            // RejectedExecutionException, which submit catches and reports as false.
            ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue(1), new DaemonThreadFactory(threadName, 1), new ThreadPoolExecutor.AbortPolicy() );
            this.executor = threadPoolExecutor;
        } else {
            ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue(1), new DaemonThreadFactory(threadName, 0), new ThreadPoolExecutor.AbortPolicy());
            this.executor = threadPoolExecutor;
        }
    }
    public final void cancelPending() {
        if (mode != 0) {
            synchronized (this) {
                Future future = pending;
                pending = null;
                generation++;
                // cancel(true) interrupts a running task; pending is already cleared, so the next
                // submit is accepted at once.
                if (future != null) future.cancel(true);
            }
        } else {
            synchronized (this) {
                Future future = pending;
                pending = null;
                generation++;
                if (future != null)
                    future.cancel(true);
            }
        }
    }
    public final boolean submit(Runnable task, Runnable timeoutCallback2) {
        if (mode != 0) {
            boolean submitted;
            synchronized (this) {
                Future future = pending;
                // A task that is still running or queued blocks the new one; the caller gets false
                // and nothing changes, not even generation.
                if (future != null && !future.isDone()) {
                    submitted = false;

                } else {
                    // generation is bumped before submission, so it moves on even if the executor
                    // then rejects the task.
                    generation++;
                    submitted = false;
                    {
                        DispatchRunnable2 runnable = new DispatchRunnable2(this, task, generation, timeoutCallback2, 1);
                        try {
                            pending = executor.submit(runnable);
                            submitted = true;
                        } catch (Exception expected) {
                        }
                    }
                }
            }
            return submitted;
        } else {
            synchronized (this) {
                Future future = pending;
                if (future != null && !future.isDone()) {
                    return false;
                }
                generation++;
                try {
                    pending = executor.submit(new DispatchRunnable2(this, task, generation, timeoutCallback2, 0));
                } catch (Exception expected) {
                    return false;
                }
                return true;
            }
        }
    }
}
