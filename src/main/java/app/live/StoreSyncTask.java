/*
 * Saves a store's info from a background thread and reports the outcome on the UI thread. When the
 * activity has no live slot id yet, it first creates a slot, reads that slot's status as the
 * revision, and posts the new id and revision to the UI before saving. A successful save posts
 * StoreUpdateRunnable. An ApiException2 is passed through the auth-failure handler and then posted
 * as ResultRunnable.
 */
package app.live;

import auth.ErrorCodes;

import com.obtaza.ailive.StoreInfoActivity;

import java.util.ArrayList;

public final class StoreSyncTask implements Runnable {
    public final StoreInfoActivity activity;
    public final String sku;
    public final String title;
    public final String note;
    public final ArrayList tags;
    public final boolean isPublic;
    public final int requestCode;

    public StoreSyncTask(StoreInfoActivity activity, String sku, String title, String note, ArrayList tags, boolean isPublic, int requestCode) {
        this.activity = activity;
        this.sku = sku;
        this.title = title;
        this.note = note;
        this.tags = tags;
        this.isPublic = isPublic;
        this.requestCode = requestCode;
    }

    @Override
    public final void run() {
        StoreInfoActivity activity = this.activity;
        String sku = this.sku;
        String title = this.title;
        String note = this.note;
        ArrayList tags = this.tags;
        boolean isPublic = this.isPublic;
        int requestCode = this.requestCode;

        // The token is read once, before the try, so the error path gives handleAuthFailure the
        // same token the requests used.
        String accessToken = activity.authManager.getToken();

        try {
            String sessionId = activity.liveSlotId;
            int revision = activity.draftRevision;

            // An empty slot id means no slot exists yet, so one is created with the store_product
            // type before saving.
            if (sessionId.isEmpty()) {
                LiveSlot draft = activity.apiClient.createLiveSlot(activity.backendUrl, sku,
                        accessToken, "store_product", title, activity.createPath, null, null, null);
                sessionId = draft.id;
                // The new slot is fetched again so its status can serve as the revision passed to
                // saveStoreInfo.
                revision = activity.apiClient.fetchSlot(activity.backendUrl, sku, sessionId, accessToken).status;
                // The new id and revision go to the UI thread before the save, so they reach the
                // activity even if the save then fails.
                activity.runOnUiThread(new DispatchTask(activity, sessionId, revision, 28));
            }

            RequestConfig saved = activity.apiClient.saveStoreInfo(activity.backendUrl, sku, sessionId,
                    accessToken, revision, title, note, tags, isPublic);

            activity.runOnUiThread(new StoreUpdateRunnable(activity, requestCode, saved, isPublic));
        } catch (ApiException2 exception) {
            ApiException2 error = exception;
            // The failure code from the auth handler travels with the original error to the
            // UI-thread result.
            int failureCode = ErrorCodes.handleAuthFailure(activity, activity.authManager, activity.backendUrl, error, accessToken, null, new StoreInfoTask(activity, 1));
            activity.runOnUiThread(new ResultRunnable(activity, requestCode, failureCode, error, isPublic));
        }
    }
}
