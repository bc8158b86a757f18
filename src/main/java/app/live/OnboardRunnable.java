/*
 * Refreshes a ChannelOnboardActivity's state when run; a nonzero kind first clears its verify
 * input through the static clearInput, while kind 0 only refreshes.
 */
package app.live;

import com.obtaza.ailive.ChannelOnboardActivity;

public final class OnboardRunnable implements Runnable {
    public final int kind;
    public final ChannelOnboardActivity activity;

    public OnboardRunnable(ChannelOnboardActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        ChannelOnboardActivity activity = this.activity;
        // Any nonzero kind, negative included, takes this branch.
        if (kind != 0) {
            ChannelOnboardActivity.clearInput(activity.verifyInput);
            activity.refreshState();
        } else {
            activity.refreshState();
        }
    }
}
