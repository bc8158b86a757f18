/*
 * Holds at most one pending OkHttp Call. release atomically takes and clears it before cancelling,
 * so concurrent releases cancel a given call only once.
 */
package app.live;

import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Call;

public final class CancelableHolder {
    public final AtomicReference<Call> pending = new AtomicReference<>();
    public volatile boolean released;
    public final void release() {
        released = true;
        Call task = pending.getAndSet(null);
        if (task != null) task.cancel();
    }
}
