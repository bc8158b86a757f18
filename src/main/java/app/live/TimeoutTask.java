package app.live;

/** Ends a probe that got no answer in time, as a failed one (EventCallback.onError code 1). */
public final class TimeoutTask implements Runnable {
    public final EventCallback callback;

    public TimeoutTask(EventCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.onError(1);
    }
}
