/*
 * Runs one of two actions on the ignore list screen, chosen by the kind given at construction.
 */
package app.live;

import com.obtaza.ailive.IgnoreListActivity;

/** Lambda implementation for IgnoreListActivity tasks. */
public final class IgnoreListTask2 implements Runnable {
    /**
     * Kind 0 clears the busy flag and the selected id before reloading the ignore list; every
     * other kind only refreshes the pick list.
     */
    public final int kind;
    public final IgnoreListActivity activity;

    public IgnoreListTask2(IgnoreListActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                final IgnoreListActivity activity = this.activity;
                activity.busy = false;
                activity.selectedId = "";
                activity.loadIgnoreList();
                return;
            }
            default: {
                final IgnoreListActivity activity2 = this.activity;
                int i2 = IgnoreListActivity.DEFAULT_FILTER;
                activity2.refreshPickList();
                return;
            }
        }
    }
}
