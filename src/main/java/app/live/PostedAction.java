/*
 * Runnable that, when run, passes its fetcher and queue to GoLiveStartController.finishStart, so
 * that finish step can be queued as a task.
 */
package app.live;

public final class PostedAction implements Runnable {

    public final int mode;

    public final RetryingFetcher target;

    public final RunQueue argument;

    public PostedAction(RetryingFetcher target, RunQueue argument, int mode) {
        this.mode = mode;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        GoLiveStartController.finishStart(target, argument);
    }
}
