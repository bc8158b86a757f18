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
        // Kind 0 retries the update check with a new progress dialog; any other kind closes the
        // dialog and keeps using the app.
        if (this.kind != 0) {
            this.fragment.dismissProgressDialog();
        } else {
            this.fragment.refreshPlan();
        }
    }
}
