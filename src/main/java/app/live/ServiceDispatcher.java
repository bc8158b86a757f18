package app.live;

import android.os.Handler;
import android.os.Looper;

/**
 * The service's main-thread queue for the results of its workers. Once closed (the service is
 * destroyed) posts are dropped, and a result that was already queued checks {@code closed}.
 */
public final class ServiceDispatcher {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public volatile boolean closed;

    public void post(Runnable task) {
        if (!closed) {
            handler.post(task);
        }
    }
}
