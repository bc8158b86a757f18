/*
 * Request object that posts a customer quota change through the distributor API, passing the two
 * leading strings through as given. Mode 2 sends the change as "activation", and any other mode
 * sends it as "renewals". Both cases use the account's merchant id, the quantity and the duration.
 */
package app.live;

import com.obtaza.ailive.ChannelCustomerDetailActivity;

public final class RenewalRequest implements RequestExecutor
{
    public final int mode;
    public final String customerId;
    public final AccountInfo2 account;
    public final int quantity;
    public final int duration;

    public RenewalRequest(final int mode, final String customerId, final AccountInfo2 account, final int quantity, final int duration) {
        this.mode = mode;
        this.customerId = customerId;
        this.account = account;
        this.quantity = quantity;
        this.duration = duration;
    }

    @Override
    public final Object execute(final DistributorApi distributorApi, final String s, final String s1) throws ApiException4 {
        final int defaultMode = ChannelCustomerDetailActivity.DEFAULT_MODE;
        final int mode = this.mode;
        final String customerId = this.customerId;
        final AccountInfo2 account = this.account;
        final int quantity = this.quantity;
        final int duration = this.duration;
        if (mode == 2) {
            return distributorApi.postCustomerQuota(s, s1, customerId, account.merchantId, "activation", quantity, duration);
        }
        return distributorApi.postCustomerQuota(s, s1, customerId, account.merchantId, "renewals", quantity, duration);
    }
}
