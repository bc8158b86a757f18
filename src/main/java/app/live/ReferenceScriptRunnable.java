/*
 * Runs one of two actions on a ReferenceScriptActivity: mode 0 calls fetchScript, and any other
 * mode finishes the activity.
 */
package app.live;

import com.obtaza.ailive.ReferenceScriptActivity;

public final class ReferenceScriptRunnable implements Runnable {
    public final int mode;
    public final ReferenceScriptActivity activity;

    public ReferenceScriptRunnable(ReferenceScriptActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        int i = mode;
        ReferenceScriptActivity activity = this.activity;
        switch (i) {
            case 0:
                int initialValue = ReferenceScriptActivity.initialValue;
                activity.fetchScript();
                return;
            default:
                activity.finish();
                return;
        }
    }
}
