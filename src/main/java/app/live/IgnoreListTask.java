/*
 * Turns the ignore list on or off through the activity's fetcher with retries, then posts the
 * Boolean outcome back to the activity's main-thread runner.
 */
package app.live;

import com.obtaza.ailive.IgnoreListActivity;

public final class IgnoreListTask implements Runnable {
    public final IgnoreListActivity activity;
    public final boolean enabled;
    public final boolean silent;

    public IgnoreListTask(final IgnoreListActivity activity, final boolean enabled, final boolean silent) {
        this.activity = activity;
        this.enabled = enabled;
        this.silent = silent;
    }

    @Override
    public final void run() {
        final IgnoreListActivity activity = this.activity;
        final boolean enabled = this.enabled;
        final int defaultMode = IgnoreListActivity.DEFAULT_MODE;
        Boolean result = null;
        try {
            // A ServiceException or runtime failure leaves result null, and the follow-up runnable
            // receives that null along with the silent flag.
            result = (Boolean) activity.fetcher.fetchWithRetry(new ToggleCallback(activity, enabled));
        } catch (ServiceException | RuntimeException e) {
        }
        activity.runOnMainThread(new ActionRunnable3(activity, result, silent));
    }
}
