/*
 * Clears an IgnoreListActivity's reference to a dialog once that dialog is dismissed. The mode
 * picks which reference: 0 clears addDialog, and any other value clears pickDialog together with
 * pickState and pickView.
 */
package app.live;

import android.content.DialogInterface;

import com.obtaza.ailive.IgnoreListActivity;

public final class IgnoreListDismissListener implements DialogInterface.OnDismissListener {
    public final int mode;
    public final IgnoreListActivity activity;
    public final CancelableDialog dialog;

    public IgnoreListDismissListener(IgnoreListActivity activity, CancelableDialog dialog, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        switch (mode) {
            case 0: {
                CancelableDialog dialog = this.dialog;
                IgnoreListActivity activity = this.activity;
                // The identity check leaves the field alone when it already points at a newer
                // dialog opened after this one, so a late dismiss of an old dialog cannot clear
                // it.
                if (activity.addDialog == dialog) {
                    activity.addDialog = null;
                }
                break;
            }
            default: {
                IgnoreListActivity activity = this.activity;
                if (activity.pickDialog == this.dialog) {
                    activity.pickDialog = null;
                    activity.pickState = null;
                    activity.pickView = null;
                }
                break;
            }
        }
    }
}
