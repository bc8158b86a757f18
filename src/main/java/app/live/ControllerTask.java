/*
 * Runs one of LiveStatusFragment's delayed jobs, chosen by step. Step 0 ends a probe timeout, 1
 * refreshes the settlement, 2 re-renders for the reopen countdown, and any other value ticks the
 * live timer. Each job first clears its own scheduled flag, then acts only while the fragment
 * still has its status card and a context, so a job that fires after the view is gone does
 * nothing.
 */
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
        switch (step) {
            case 0: {
                LiveStatusFragment fragment = this.controller;
                // The flag is cleared before the view check, so the fragment can schedule this job
                // again even when the check below fails.
                fragment.probeTimeoutScheduled = false;
                if (fragment.statusCard != null && fragment.getContext() != null) {
                    // probeAttempted is reset before rendering, so the render sees the probe as
                    // not yet attempted.
                    fragment.probeAttempted = false;
                    fragment.renderUi();
                }
                return;
            }

            case 1: {
                LiveStatusFragment fragment = this.controller;
                fragment.settlementRefreshScheduled = false;
                if (fragment.statusCard != null && fragment.getContext() != null) {
                    fragment.requestSettlement(true);
                }
                return;
            }

            case 2: {
                LiveStatusFragment fragment = this.controller;
                fragment.reopenCountdownScheduled = false;
                if (fragment.statusCard != null && fragment.getContext() != null) {
                    fragment.renderUi();
                }
                return;
            }

            default: {
                // Ticks once per second while the live status is shown.
                LiveStatusFragment fragment = this.controller;
                fragment.liveTickScheduled = false;
                if (fragment.statusCard == null || fragment.getContext() == null) {
                    return;
                }
                // The tick posts itself again after 1000 ms only while the fragment is live, not
                // already scheduled, still has its card and is resumed. Otherwise the chain stops,
                // for example after a pause, until liveTickTask is posted again from elsewhere.
                if (fragment.isLive) {
                    fragment.updateLiveTimer();
                    if (!fragment.liveTickScheduled && fragment.statusCard != null && fragment.isResumed()) {
                        fragment.liveTickScheduled = true;
                        fragment.mainHandler.postDelayed(fragment.liveTickTask, 1000L);
                    }
                }
            }
        }
    }
}
