package app.live;

public final class ForwardingRunnable implements Runnable {
    public final int kind;
    public final ProfileFragment fragment;

    public ForwardingRunnable(ProfileFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        // Kind 0 shows the progress dialog; any other kind refreshes the plan.
        if (this.kind != 0) {
            this.fragment.refreshPlan();
        } else {
            this.fragment.showProgressDialog();
        }
    }
}
