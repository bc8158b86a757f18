/*
 * Merges start requests that share an owner, device and generation, so one background call serves
 * every consumer waiting on them. submit checks its input on the caller's thread and registers the
 * consumer in the shared pending map under lock. It creates the single-thread executor and the API
 * client on first use, then hands the work to DispatchTask2 outside the lock. A rejected consumer
 * still gets a DispatchTask posted to the main thread.
 */
package app.live;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import okhttp3.OkHttpClient;

import java.util.LinkedHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class AppRequests {
    public static ExecutorService executor;
    public static OkHttpClient dispatcher;
    public static LiveSessionApi requestQueue;

    public static final Object lock = new Object();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by owner, device and generation joined with newlines, in insertion order; every access
     * in submit holds lock.
     */
    public static final LinkedHashMap<String, PendingAnimations> pending = new LinkedHashMap<>();

    public static void submit(Context context, String endpoint, String authorization,
                              String token, IndexedValue consumer) {
        final Context appContext = context.getApplicationContext();
        final PendingStartRequest owner = new PendingStartRequest(
                endpoint,
                authorization,
                token,
                RuntimeStore.version.get());
        // A missing application context or any empty key rejects the request at once, but the
        // consumer is still called back on the main thread.
        if (appContext == null
                || owner.ownerKey.isEmpty()
                || owner.deviceKey.isEmpty()
                || owner.runKey.isEmpty()) {
            mainHandler.post(new DispatchTask(consumer, 3, "", 15));
            return;
        }
        final String key = owner.ownerKey + '\n' + owner.deviceKey + '\n' + owner.generation;
        final Executor executor;
        final LiveSessionApi queue;

        synchronized (lock) {
            PendingAnimations op = pending.get(key);
            if (op != null) {
                final PendingStartRequest existing = op.owner;
                // The map key leaves out runKey, so a matching entry with a different runKey falls
                // through to the rejection below.
                final boolean sameRequest = existing.ownerKey.equals(owner.ownerKey)
                        && existing.deviceKey.equals(owner.deviceKey)
                        && existing.runKey.equals(owner.runKey)
                        && existing.generation == owner.generation;
                if (sameRequest) {
                    op.entries.add(consumer);
                    return;
                }
            }
            // Same key with a different token: reject instead of queueing.
            if (op != null) {
                mainHandler.post(new DispatchTask(consumer, 3, "", 15));
                return;
            }
            op = new PendingAnimations(owner);
            op.entries.add(consumer);
            pending.put(key, op);
            // The executor and the client are created under the lock on first use and reused by
            // later calls.
            if (AppRequests.executor == null) {
                AppRequests.executor = Executors.newSingleThreadExecutor();
            }
            if (requestQueue == null) {
                dispatcher = HttpClientFactory.defaultClient;
                requestQueue = new LiveSessionApi(dispatcher);
            }
            executor = AppRequests.executor;
            queue = requestQueue;
        }
        // This runs outside the lock, using the executor and queue read inside it, and passes the
        // trimmed token along with the map key.
        executor.execute(new DispatchTask2(queue, owner, token.trim(), key, 11));
    }
}
