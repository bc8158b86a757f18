/*
 * Handles taps on a dialog shown by ChannelCustomerDetailActivity, and both branches dismiss the
 * dialog first. Action 0 starts a background job for the activity's current customer detail,
 * guarded by the activity's busy2 flag. Any other action calls submit(true) on the activity.
 */
package app.live;

import app.common.RowCallback;
import androidx.appcompat.app.AlertDialog;
import android.view.View;

import com.obtaza.ailive.ChannelCustomerDetailActivity;

public final class CustomerDetailClickListener implements View.OnClickListener {
    public final int action;
    public final ChannelCustomerDetailActivity activity;
    public final AlertDialog dialog;

    public CustomerDetailClickListener(ChannelCustomerDetailActivity activity, AlertDialog dialog, int action) {
        this.action = action;
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View ignored) {
        switch (this.action) {
            case 0: {
                int code = ChannelCustomerDetailActivity.REQUEST_CODE;
                AlertDialog dialog = this.dialog;
                dialog.dismiss();
                ChannelCustomerDetailActivity activity = this.activity;
                CustomerDetail customerDetail = activity.detail;
                // Nothing starts when no detail is loaded or busy2 is already set. The flag is set
                // before the launch, so a second tap is ignored until something clears it.
                if (customerDetail == null || activity.busy2) break;
                activity.busy2 = true;
                // The row callback and the adapter both receive the detail captured above, not a
                // later value of activity.detail.
                activity.runInBackground(new RowCallback(2, customerDetail), new CallbackAdapter(activity, 5, customerDetail), new CustomerDetailTask(activity, 2), true);
                break;
            }
            default: {
                ChannelCustomerDetailActivity activity = this.activity;
                int code = ChannelCustomerDetailActivity.REQUEST_CODE;
                activity.getClass();
                AlertDialog dialog = this.dialog;
                dialog.dismiss();
                activity.submit(true);
                break;
            }
        }
    }
}
