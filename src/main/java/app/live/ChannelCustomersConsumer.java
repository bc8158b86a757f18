/*
 * Receives the loaded distributor overview and stores it on the customers screen. It takes the
 * overview's customers list as the tiles to show and rebinds the quota tiles under the activity's
 * current filter.
 */
package app.live;

import com.obtaza.ailive.ChannelCustomersActivity;

public final class ChannelCustomersConsumer implements ResultCallback {
    public final ChannelCustomersActivity activity;
    public ChannelCustomersConsumer(ChannelCustomersActivity channelCustomersActivity) {
        this.activity = channelCustomersActivity;
    }

    @Override

    public void accept(Object obj) {
        // The callback must receive DistributorOverview. Any other type throws ClassCastException.
        DistributorOverview data = (DistributorOverview) obj;
        ChannelCustomersActivity activity = this.activity;
        activity.adminData = data;
        activity.filterTiles = data.customers;
        // The tile list is replaced as a whole, not merged with the previous one.
        ViewUtils.bindQuotaTiles(activity.rootView, activity.filterTiles, activity.filter);
    }
}
