package app.live;

public final class ControllerTask implements Runnable {
    public final int step;
    public final LiveStatusFragment controller;

    public ControllerTask(LiveStatusFragment controller, int step) {
        this.step = step;
        this.controller = controller;
    }

    @Override
    public final void run() {
        // Each step first clears its own scheduled flag so it can be posted again. It then does
        // nothing once the root view or host context is gone.
        switch (step) {
            case 0: {
                LiveStatusFragment fragment = this.controller;
                fragment.refreshScheduled = false;
                if (fragment.rootView != null && fragment.getHostContext() != null) {
                    fragment.balanceRequested = false;
                    fragment.renderUi();
                }
                return;
            }

            case 1: {
                LiveStatusFragment fragment = this.controller;
                fragment.countdownScheduled = false;
                if (fragment.rootView != null && fragment.getHostContext() != null) {
                    fragment.requestSettlement(true);
                }
                return;
            }

            case 2: {
                LiveStatusFragment fragment = this.controller;
                fragment.remainingTimerScheduled = false;
                if (fragment.rootView != null && fragment.getHostContext() != null) {
                    fragment.renderUi();
                }
                return;
            }

            default: {
                // Ticks once per second while the live status is shown.
                LiveStatusFragment fragment = this.controller;
                fragment.tickScheduled = false;
                if (fragment.rootView == null || fragment.getHostContext() == null) {
                    return;
                }
                if (fragment.inLiveStatus) {
                    fragment.updateRemainingTime();
                    // Re-posts after 1000 ms only while live status lasts and the fragment is
                    // attached. The flag check avoids a second pending tick if
                    // updateRemainingTime() already scheduled one.
                    if (!fragment.tickScheduled && fragment.rootView != null && fragment.isAttached()) {
                        fragment.tickScheduled = true;
                        fragment.mainHandler.postDelayed(fragment.tickTask, 1000L);
                    }
                }
            }
        }
    }
}
