package app.live;

/**
 * Runs a posted service refresh, or finishes the host activity.
 */
public final class ActivityFinishRunnable implements Runnable {
    public final int id;
    public final LiveSlotsFragment fragment;

    public ActivityFinishRunnable(LiveSlotsFragment fragment, int id) {
        this.id = id;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        // Id 0 refreshes the service. Any other id finishes fragment.requireActivity() only when
        // fragment.isAdded() returns true.
        if (this.id == 0) {
            this.fragment.refresh();
        } else if (this.fragment.isAdded()) {
            this.fragment.requireActivity().finish();
        }
    }
}
