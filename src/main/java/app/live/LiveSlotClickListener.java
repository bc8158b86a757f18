/*
 * One click listener class serves the buttons of the new-slot chooser, picking its action from the
 * code given at construction. Code 0 only closes the screen. Codes 1 and 2 open the link-import
 * paste and AI script screens. Code 3 and any other code open slot setup with the source
 * "store_product" or "pasted_script". Every path finishes the activity, so the chooser closes
 * after each choice.
 */
package app.live;

import android.view.View;

import com.obtaza.ailive.LiveSlotNewActivity;

public final class LiveSlotClickListener implements View.OnClickListener {

    public final LiveSlotNewActivity activity;

    public final int action;

    public LiveSlotClickListener(LiveSlotNewActivity liveSlotNewPage, int i) {
        this.action = i;
        this.activity = liveSlotNewPage;
    }

    public final void onClick(View view) {
        int n = action;
        LiveSlotNewActivity activity = this.activity;
        switch (n) {
            case 0: {
                int mode = LiveSlotNewActivity.DEFAULT_MODE;
                activity.finish();
                return;
            }
            case 1: {
                // Each destination is passed the activity's backend URL.
                ActivityHelper.openLinkImportPaste(activity, activity.backendUrl);
                activity.finish();
                return;
            }
            case 2: {
                ActivityHelper.openAiScript(activity, activity.backendUrl);
                activity.finish();
                return;
            }
            case 3: {
                ActivityHelper.openSlotSetup(activity, activity.backendUrl, "store_product");
                activity.finish();
                return;
            }
            default: {
                ActivityHelper.openSlotSetup(activity, activity.backendUrl, "pasted_script");
                activity.finish();
            }
        }
    }
}
