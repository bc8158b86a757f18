package app.live;

/**
 * Runs on the UI thread once the start's update check has answered (kind 0) or failed (kind 1).
 * A mandatory update that the answer stored redirects there; otherwise, and on a failed check, the
 * start goes on to the keep-alive gate.
 */
public final class StartupCheckTask implements Runnable {
    public final BroadcastCallbacks callbacks;
    public final int kind;

    public StartupCheckTask(BroadcastCallbacks callbacks, int kind) {
        this.callbacks = callbacks;
        this.kind = kind;
    }

    @Override
    public void run() {
        com.obtaza.ailive.BroadcastConfigActivity activity = callbacks.activity;
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        if (kind == 0 && UpdateGateCallbacks.redirectToMandatoryUpdate(activity)) {
            activity.finishStart(null);
            return;
        }
        activity.checkKeepAliveGate();
    }
}
