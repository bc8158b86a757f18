package app.live;

import com.obtaza.ailive.DeregisterActivity;

/**
 * Retry of a deregistration after the auth-failure handler renewed the session. It runs on the
 * main thread and submits the same confirmation again with the new token.
 */
public final class DeregisterTask implements Runnable {
    public final DeregisterActivity activity;
    public final int kind;

    public DeregisterTask(DeregisterActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        activity.submitting = false;
        activity.submitDeregistration();
    }
}
