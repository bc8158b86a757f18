package app.live;

import android.view.View;

import com.obtaza.ailive.StoreInfoActivity;

/**
 * The store info form's buttons: 0 adds an empty product row, 1 saves, 2 opens the link import to
 * fill the form from shop links, 3 saves with the imported goods confirmed (create slot / done).
 */
public final class StoreInfoButtonListener implements View.OnClickListener {
    public final StoreInfoActivity activity;
    public final int action;

    public StoreInfoButtonListener(StoreInfoActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public void onClick(View view) {
        switch (action) {
            case 0:
                // Like removing a row, adding one is refused while saving or live.
                if (!activity.saving && !activity.isLive) {
                    activity.hasPendingSave = true;
                    activity.addProductRow(MerchantProfile.newProduct());
                    activity.refreshSummary();
                }
                return;
            case 1:
                activity.submitStoreInfo(false);
                return;
            case 2:
                ActivityHelper.openLinkImportPaste(activity, activity.backendUrl);
                return;
            default:
                activity.submitStoreInfo(true);
        }
    }
}
