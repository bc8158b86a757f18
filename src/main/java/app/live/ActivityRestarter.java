/*
 * A Runnable that either closes one activity or recreates it, depending on kind when it runs.
 */
package app.live;

import android.app.Activity;

import androidx.core.app.ActivityCompat;

public final class ActivityRestarter implements Runnable {
    public final int kind;

    public final Activity activity;

    public ActivityRestarter(Activity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Kind 0 finishes the activity. Any other kind recreates it, but skips the recreate when
        // the activity is already finishing.
        switch (this.kind) {
            case 0:
                this.activity.finish();
                return;
            default:
                final Activity target = this.activity;
                if (target.isFinishing()) {
                    return;
                }
                ActivityCompat.recreate(target);
        }
    }
}
