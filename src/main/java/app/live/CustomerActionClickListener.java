/*
 * On click, it hides the keyboard and ignores the tap while the activity's busy2 flag is set. It
 * then builds form data for the chosen operation at the current instant and checks it against the
 * current session's plan rules; a refused check does nothing. If the check passes, it derives a
 * keyed token, marks the dialog as submitting, and hands a RenewalRequest with success and failure
 * callbacks to the activity's background runner.
 */
package app.live;

import android.view.View;

import com.obtaza.ailive.ChannelCustomerDetailActivity;

import java.time.Instant;

// Click listener that starts the selected customer operation from a dialog.
public final class CustomerActionClickListener implements View.OnClickListener {
    public final ChannelCustomerDetailActivity activity;
    public final int position;
    public final CancelableDialog card;
    public final View view;
    public final CustomerDetail plan;

    public CustomerActionClickListener(ChannelCustomerDetailActivity channelCustomerDetailActivity, int i, CancelableDialog cancelableDialog, View view, CustomerDetail customerDetail) {
        this.activity = channelCustomerDetailActivity;
        this.position = i;
        this.card = cancelableDialog;
        this.view = view;
        this.plan = customerDetail;
    }

    @Override
    public final void onClick(View view) {
        int i = ChannelCustomerDetailActivity.DEFAULT_VALUE;
        ViewUtils.hideKeyboard(view);
        ChannelCustomerDetailActivity channelCustomerDetailActivity = this.activity;
        if (channelCustomerDetailActivity.busy2) {
            return;
        }
        int i2 = this.position;
        RetentionSettings range = ChannelCustomerDetailActivity.buildFormData(this.view, i2, this.plan, Instant.now());
        if (ActivityHelper.checkPlan(channelCustomerDetailActivity, i2, range, LiveHelpers.getCurrentSession()).allowed) {
            // Both range ends are cast to int here. The same int values then feed the token key
            // and the request, so the two stay consistent.
            int i3 = (int) range.startMs;
            int i4 = (int) range.endMs;
            DistributorInfo distributorInfo = channelCustomerDetailActivity.info;
            String str;
            // Maps positions 1 to 5 to operation names. The name is used only to build the token
            // key.
            switch (i2) {
                case 1:
                    str = "ONBOARD";
                    break;
                case 2:
                    str = "ACTIVATE";
                    break;
                case 3:
                    str = "RENEW";
                    break;
                case 4:
                    str = "TOPUP";
                    break;
                case 5:
                    str = "ISSUE";
                    break;
                default:
                    throw null;
            }
            // The key combines operation, customer id and the int range, so changing any one of
            // them gives tokenFor a different key.
            String tokenFor = distributorInfo.tokenFor(DistributorInfo.buildKey(str, this.plan.customerId, i3, i4));
            CancelableDialog cancelableDialog = this.card;
            View view2 = this.view;
            // Marked as submitting before the background work starts. The CustomerListRequest and
            // AuthorizedRequestTask callbacks get the same dialog and view, plus the position for
            // the list request.
            channelCustomerDetailActivity.setSubmitting(true, cancelableDialog, view2);
            channelCustomerDetailActivity.runInBackground(new RenewalRequest(i2, tokenFor, this.plan, i3, i4), new CustomerListRequest(channelCustomerDetailActivity, cancelableDialog, view2, i2), new AuthorizedRequestTask(channelCustomerDetailActivity, cancelableDialog, view2, 2), true);
            return;
        }
    }
}
