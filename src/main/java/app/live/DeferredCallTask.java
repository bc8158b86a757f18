package app.live;

/**
 * Defers one fragment call. Kind 0 requests a slot refresh, kind 1 finishes the activity only when
 * isAdded() holds, and any other kind renders the UI.
 */
public final class DeferredCallTask implements Runnable {
    public final int kind;
    public final LiveStatusFragment target;

    public DeferredCallTask(LiveStatusFragment fragment, int kind) {
        this.kind = kind;
        this.target = fragment;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.target.requestSlotRefresh();
                return;
            case 1:
                LiveStatusFragment fragment = this.target;
                if (fragment.isAdded()) {
                    fragment.requireActivity().finish();
                    return;
                }
                return;
            default:
                this.target.renderUi();
                return;
        }
    }
}
