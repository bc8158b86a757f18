/*
 * Performs one of two import-row requests for the link import pick screen and posts the outcome
 * back with runOnUiThread. Both read the session token first, call the import repository with the
 * activity's backend URL and import id, and on ApiException2 pass that token to
 * ErrorCodes.handleAuthFailure, whose returned mode decides what the row is told.
 */
package app.live;

import auth.ErrorCodes;

import com.obtaza.ailive.LinkImportPickActivity;

/** Merged lambda implementation for LinkImportPickActivity:
 * - cancelling an import row
 * - loading the result of an import row
 * Failures go through the auth failure policy.
 */
public final class LinkImportTask implements Runnable {
    /**
     * Kind 0 cancels the row; any other kind loads its result.
     */
    public final int kind;
    public final LinkImportPickActivity activity;
    public final String orderId;
    public final int rowIndex;

    public LinkImportTask(LinkImportPickActivity activity, String orderId, int rowIndex, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.orderId = orderId;
        this.rowIndex = rowIndex;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                String orderId = this.orderId;
                int rowIndex = this.rowIndex;
                com.obtaza.ailive.LinkImportPickActivity activity = this.activity;
                // The token is read once and the same value goes to the request and to
                // handleAuthFailure, so failure handling sees the token that was actually used.
                String sessionKey = activity.sessionManager.getToken();
                try {
                    // Sends the cancel action with an empty JSON object as body; on success the
                    // row at rowIndex is updated through LinkImportPickTask.
                    activity.importRepository.updateImport(activity.backendUrl, orderId, sessionKey, activity.importId, "cancel", "{}");
                    activity.runOnUiThread(new LinkImportPickTask(activity, rowIndex, 1));
                } catch (ApiException2 exception) {
                    // Passes null where the load branch passes a LinkImportTask2 of kind 1, and
                    // the returned mode is always forwarded with the exception.
                    int resultMode = ErrorCodes.handleAuthFailure(activity, activity.sessionManager, activity.backendUrl, exception, sessionKey, null, new LinkImportTask2(activity, 2));
                    activity.runOnUiThread(new ResultRunnable(activity, rowIndex, resultMode, exception, 5));
                }
                return;
            }
            default: {
                String orderId2 = this.orderId;
                int rowIndex2 = this.rowIndex;
                com.obtaza.ailive.LinkImportPickActivity activity2 = this.activity;
                String sessionKey2 = activity2.sessionManager.getToken();
                try {
                    SyncSnapshot result = activity2.importRepository.fetchResult(activity2.backendUrl, orderId2, sessionKey2, activity2.importId);
                    activity2.runOnUiThread(new DispatchTask(activity2, rowIndex2, result, 12));
                } catch (ApiException2 exception2) {
                    int resultMode2 = ErrorCodes.handleAuthFailure(activity2, activity2.sessionManager, activity2.backendUrl, exception2, sessionKey2, new LinkImportTask2(activity2, 1), new LinkImportTask2(activity2, 2));
                    // When handleAuthFailure returns 1 or 3 no error is posted to the row; any
                    // other mode shows the error at rowIndex.
                    if (resultMode2 != 1 && resultMode2 != 3) {
                        activity2.runOnUiThread(new DispatchTask(activity2, rowIndex2, exception2, 13));
                    }
                }
                return;
            }
        }
    }
}
