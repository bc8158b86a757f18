/*
 * Applies a finished store request to StoreInfoActivity. It acts only if the id it was built with
 * still equals the activity's requestCounter and the activity is not finishing, so results of
 * outdated requests are dropped. Kind 0 refreshes the draft, warnings, rows and summary. It then
 * shows a toast, and either finishes the screen or opens the generate dialog. Kind 1 caches the
 * result and either switches the screen to live or loads the result in full.
 */
package app.live;

import android.view.View;
import android.widget.Toast;

import app.common.RowCallback;

import com.obtaza.ailive.R;
import com.obtaza.ailive.StoreInfoActivity;

public final
class StoreUpdateRunnable implements Runnable {
    public final StoreInfoActivity activity;
    public final int expectedId;
    public final RequestConfig result;
    public final boolean showToast;
    /**
     * Either 0 or 1, set by which constructor is used; the two constructors take the same values
     * in a different order.
     */
    public final int kind;

    public StoreUpdateRunnable(StoreInfoActivity activity, int id, RequestConfig result, boolean showToast) {
        this.kind = 0;
        this.activity = activity;
        this.expectedId = id;
        this.result = result;
        this.showToast = showToast;
    }

    public StoreUpdateRunnable(StoreInfoActivity activity, int id, boolean showToast, RequestConfig result) {
        this.kind = 1;
        this.activity = activity;
        this.expectedId = id;
        this.showToast = showToast;
        this.result = result;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                StoreInfoActivity activity = this.activity;
                int current = activity.requestCounter;
                // If requestCounter has moved on, for example the runnable holds 3 while the
                // counter is 4, the result is ignored.
                if (this.expectedId != current || activity.isFinishing()) break;
                activity.setSaving(false);
                RequestConfig result = this.result;
                DraftRecoveryStore owner = result.owner;
                LiveSlot content = result.kind;
                // The draft status is set before updateWarnings and the row rebinding, so both see
                // the new value. A null owner clears it.
                activity.draftStatus = owner == null ? null : (ImmutableLists) owner.secondary;
                activity.updateWarnings();
                for (Object row : activity.productRows) {
                    activity.bindProductRow((View) row);
                }
                activity.draftRevision = result.status;
                activity.listOnly = content.listOnly;
                // The draft store and its key are created only while draftRepository is null. The
                // key uses the backend URL, the current token and the account id.
                if (activity.draftRepository == null) {
                    activity.draftRepository = DraftRecoveryStore.getInstance(activity);
                    String backendUrl = activity.backendUrl;
                    String token = activity.authManager.getToken();
                    String accountId = (String) activity.account.method;
                    activity.draftKey = new MessageText(backendUrl, token, accountId);
                }
                activity.cacheDraft(result);
                activity.draftId = result.payload;
                activity.hasPendingSave = false;
                activity.refreshSummary();
                // When showToast is true, only the save toast appears. Otherwise the generate
                // toast appears, followed by one of two steps. A list-only slot finishes with
                // RESULT_OK (-1). Any other slot gets the reference script dialog.
                if (this.showToast) {
                    Toast.makeText(activity, R.string.live_store_save_success, 0).show();
                } else {
                    Toast.makeText(activity, R.string.live_store_generate_success, 0).show();
                    if (activity.listOnly) {
                        activity.setResult(-1);
                        activity.finish();
                    } else {
                        String backendUrl = activity.backendUrl;
                        String liveSlotId = activity.liveSlotId;
                        String title = content.title;
                        ReferenceScriptLauncher.showGenerateDialog(activity, backendUrl, liveSlotId, title,
                                new RowCallback(11, activity));
                    }
                }
                break;
            }
            default: {
                StoreInfoActivity activity = this.activity;
                int current = activity.requestCounter;
                if (this.expectedId != current || activity.isFinishing()) break;
                activity.productSelector.reset();
                // In kind 1 the saving state is cleared only when showToast is false.
                if (!this.showToast) {
                    activity.setSaving(false);
                }
                RequestConfig result = this.result;
                activity.cacheDraft(result);
                // A result for the current draft, or any result while a save is pending, only
                // updates the live state. Switching to live happens once, shows the live status,
                // disables the fields and refreshes the summary. A result for a different draft is
                // loaded in full.
                if (result.payload.equals(activity.draftId) || activity.hasPendingSave) {
                    if (result.kind.isLive() && !activity.isLive) {
                        activity.isLive = true;
                        activity.showStatus(activity.getString(R.string.live_store_status_live), false);
                        activity.setFieldsEnabled(false);
                        activity.refreshSummary();
                    }
                } else {
                    activity.applyLoadResult(result);
                }
            }
        }
    }
}
