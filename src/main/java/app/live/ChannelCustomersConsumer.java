package app.live;

import com.obtaza.ailive.ChannelCustomersActivity;

public final class ChannelCustomersConsumer implements ResultCallback {
    public final ChannelCustomersActivity activity;
    public ChannelCustomersConsumer(ChannelCustomersActivity channelCustomersActivity) {
        this.activity = channelCustomersActivity;
    }

    @Override

    public void accept(Object obj) {
        // The callback must receive ChannelAdminData. Any other type throws ClassCastException.
        ChannelAdminData data = (ChannelAdminData) obj;
        ChannelCustomersActivity activity = this.activity;
        // The data is stored on the activity first, and the list is then bound from that field.
        activity.adminData = data;
        AppUtils.checkPayload(data.customers);
        ViewUtils.bindAdminData(activity.customerList, activity.adminData, activity.emptyView);
    }
}
