/*
 * Runs one ExitReporter step chosen by mode, and every mode ends by calling retryUpload.
 */
package app.live;

import java.util.concurrent.Future;

/** ExitReporter 的后台任务，按 mode 选择要执行的步骤。 */
public final class WorkerTask implements Runnable {
    public final ExitReporter worker;
    public final int mode;

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                // 单独 catch，确保一次收集失败也不挡住上传
                try {
                    worker.collectExitReports();
                } catch (Throwable ignored) {
                }
                worker.retryUpload();
                break;
            }
            case 1: {
                Future<?> future = worker.flushTask;
                if (future != null) {
                    // cancel(false) does not interrupt a flush that is already running; only one
                    // that has not started is stopped.
                    future.cancel(false);
                }
                // flushTask is cleared so later checks see no pending flush, and then the upload
                // is retried at once.
                worker.flushTask = null;
                worker.retryUpload();
                break;
            }
            default:
                // Any other mode only retries the upload.
                worker.retryUpload();
        }
    }

    public WorkerTask(ExitReporter worker, int mode) {
        this.mode = mode;
        this.worker = worker;
    }

}
