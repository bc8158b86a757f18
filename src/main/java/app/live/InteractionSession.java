package app.live;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

/**
 * The go-live screen's interaction settings: which interactions the assistant answers. start
 * loads the app config and the server snapshot; each row toggle is queued, shown at once and PUT in
 * order on the executor. A failed PUT rolls the rows back to the state before the queued toggles.
 */
public final class InteractionSession {
    /** Whether interaction settings are enabled, per account, as the app config last said. */
    public static final ConcurrentHashMap<String, Boolean> enabledCache = new ConcurrentHashMap<>();
    /** The last committed server state, per session key. */
    public static final ConcurrentHashMap<String, FlagSet> sessions = new ConcurrentHashMap<>();

    public final AccountInfo listener;
    public final String accountId;
    public final String sessionKey;
    public final ExecutorService executor;
    public final Runnable host;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Object lock = new Object();
    public final ArrayDeque<StatusInfo> pendingQueue = new ArrayDeque<>();
    /** Requests submitted and not yet finished; the go-live start waits for it to reach 0. */
    public int inFlight;
    public int requestCount;
    public int lastRequestId;
    public FlagSet state;
    public FlagSet pendingState;
    public FlagSet defaultState;
    public FlagSet stateSnapshot;
    /** Set from the app config: the settings may be changed. */
    public boolean enabled;
    public boolean disabledNotified;
    public boolean relogin;
    public boolean liveLocked;
    public boolean closed;
    public boolean ready;
    public boolean stopped;

    public InteractionSession(AccountInfo listener, String accountId, ExecutorService executor, Runnable host) {
        this.listener = listener;
        this.accountId = accountId == null ? "" : accountId;
        this.sessionKey = this.accountId;
        this.executor = executor;
        this.host = host;
        FlagSet cached = sessions.get(sessionKey);
        this.state = cached == null ? FlagSet.ALL_ENABLED : cached;
        this.pendingState = this.state;
        this.defaultState = this.state;
        Boolean enabled = enabledCache.get(this.accountId);
        this.enabled = enabled != null && enabled;
    }

    /** Loads the config flag and the server snapshot on the executor. */
    public void start() {
        executor.execute(new StepRunnable(this, 0));
    }

    public void post(Runnable task) {
        if (!closed) {
            handler.post(task);
        }
    }

    public void refreshHost() {
        if (!closed && host != null) {
            host.run();
        }
    }

    /** Ends one request and wakes a go-live start that waits for the writes to drain. */
    public void releaseSlot() {
        synchronized (lock) {
            inFlight = Math.max(0, inFlight - 1);
            lock.notifyAll();
        }
    }

    /**
     * A failed write: the rows go back to the state before the queued toggles. A 409 LIVE_LOCKED
     * locks the rows for this session, a 401 asks for a new login.
     */
    public void onResponse(ApiException2 error) {
        if (error != null && error.status == 409 && error.isLiveLocked()) {
            liveLocked = true;
        } else if (error != null && error.status == 401) {
            relogin = true;
        }
        pendingQueue.clear();
        state = defaultState == null ? pendingState : defaultState;
        releaseSlot();
        refreshHost();
    }

    public void close() {
        closed = true;
        handler.removeCallbacksAndMessages(null);
    }
}
