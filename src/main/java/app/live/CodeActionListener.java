/*
 * Success and error callbacks for the activation-code screen, with kind choosing how a success is
 * applied. Kind 1 expects an ObjectWrapper: it clears hasMore, stores the wrapped value as the
 * current session, shows a toast, starts a reload that reports back through kind 3, and switches
 * to tab 1. Any other kind expects a DistributorOverview and refreshes the quota display. onError
 * clears hasMore and shows the fallback text.
 */
package app.live;

import com.obtaza.ailive.ChannelCodesActivity;

import app.common.ItemFactory;

public final class CodeActionListener implements ResultCallback, ErrorCallback {
    public final int kind;
    public final ChannelCodesActivity activity;

    public CodeActionListener(ChannelCodesActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void accept(Object result) {
        ChannelCodesActivity activity = this.activity;
        switch (this.kind) {
            case 1: {
                ObjectWrapper wrapper = (ObjectWrapper) result;
                activity.hasMore = false;
                // The code sheet was closed when the confirmation opened, which cleared this field.
                if (activity.loadingDialog != null) activity.loadingDialog.dismiss();
                LiveHelpers.setCurrentSession(wrapper.inner);
                activity.showToast(activity.getString(2131886352));
                // The reload's success comes back through this class as kind 3, which takes the
                // default branch.
                activity.runInBackground(new ItemFactory(9), new CodeActionListener(activity, 3), new ItemFactory(10), true);
                activity.selectTab(1);
                return;
            }
            default: {
                DistributorOverview data = (DistributorOverview) result;
                LiveHelpers.setCurrentSession(data.quota);
                // The chained assignment puts liveSeconds into both the field and seconds, so the
                // binding below uses the same value.
                long seconds = activity.lastRefreshMillis = data.quota.liveSeconds;
                activity.loading = true;
                ViewUtils.bindCouponStatus(activity.toolbar, seconds, true, activity.statusFilter);
                return;
            }
        }
    }

    @Override
    public void onError(ApiException4 exception, String fallback) {
        ChannelCodesActivity activity = this.activity;
        // Errors from either kind share this path, with no branch on kind.
        activity.hasMore = false;
        activity.showToast(fallback);
    }
}
