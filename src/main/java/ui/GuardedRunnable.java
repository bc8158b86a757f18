package ui;

import androidx.fragment.app.Fragment;

/**
 * Runs payload on the UI thread for the fragment in target (kind 17), and drops it once the
 * fragment's view is gone.
 */
public final class GuardedRunnable implements Runnable {
    public final Object target;
    public final int kind;
    public final Object payload;

    public GuardedRunnable(Object target, int kind, Object payload) {
        this.target = target;
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public void run() {
        if (((Fragment) target).getView() != null) {
            ((Runnable) payload).run();
        }
    }
}
