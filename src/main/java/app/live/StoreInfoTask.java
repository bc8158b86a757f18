/*
 * Runnable that calls back into a StoreInfoActivity: step 0 runs autoSave, step 1 finishes the
 * activity, and any other step runs importFromLink.
 */
package app.live;

import com.obtaza.ailive.StoreInfoActivity;

public final class StoreInfoTask implements Runnable {
    public final int step;
    public final StoreInfoActivity activity;

    public StoreInfoTask(StoreInfoActivity storeInfoActivity, int step) {
        this.step = step;
        this.activity = storeInfoActivity;
    }

    @Override
    public final void run() {
        StoreInfoActivity storeInfoActivity = this.activity;
        // Each branch makes exactly one call on the activity captured at construction and then
        // returns.
        switch (this.step) {
            case 0: {
                int[] fieldIds = StoreInfoActivity.productFieldIds;
                storeInfoActivity.autoSave();
                return;
            }

            case 1:
                storeInfoActivity.finish();
                return;

            default: {
                int[] fieldIds = StoreInfoActivity.productFieldIds;
                storeInfoActivity.importFromLink();
                return;
            }
        }
    }
}
