/*
 * Bundles the four callbacks that a channel broadcast screen hands to its request code. One object
 * builds the page request from the activity's current merchant and session. It asks for the first
 * page when the request completes, and shows a count on the toolbar. It turns a failure into
 * either a toast or an inline error panel. Every method reads or writes the single activity given
 * to the constructor.
 */
package app.live;

import android.view.View;
import android.widget.TextView;

import com.obtaza.ailive.ChannelBroadcastActivity;
import com.obtaza.ailive.R;

public final class ChannelBroadcastCallbacks
        implements IntegerCallback, ActionCallback, RequestExecutor, ErrorCallback {

    public final ChannelBroadcastActivity activity;

    public ChannelBroadcastCallbacks(ChannelBroadcastActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onComplete() {
        this.activity.requestFirstPage();
    }

    @Override
    public void onError(ApiException4 ex, String msg) {
        int status = ex.status;
        ChannelBroadcastActivity act = this.activity;

        act.loadingFirstPage = false;
        ViewUtils.bindBadgeCount(act.toolbar, null);
        // A toast is enough when the list is near its bottom and the error is not a 404. Otherwise
        // the inline status panel replaces the tip. For a 404 the refresh button stays hidden, so
        // no retry is offered.
        if (act.nearBottom && status != 404) {
            act.showToast(msg);
        } else {
            View v = act.toolbar;
            String errMsg = ActivityHelper.mapErrorMessage(act, ex, msg);
            boolean showRetry = status != 404;
            v.findViewById(R.id.channel_broadcast_tip).setVisibility(8);
            v.findViewById(R.id.channel_broadcast_status).setVisibility(0);
            TextView error = (TextView) v.findViewById(R.id.channel_broadcast_error);
            error.setText(errMsg);
            int visibility = showRetry ? View.VISIBLE : 8;
            v.findViewById(R.id.channel_broadcast_refresh).setVisibility(visibility);
        }
    }

    @Override
    public Object execute(DistributorApi api, String baseUrl, String token) throws ApiException4 {
        ChannelBroadcastActivity act = this.activity;
        // The merchant and session are read when the request runs, not when the callback was created.
        return api.fetchBroadcastPage(baseUrl, token, act.merchantId, act.sessionId, null);
    }

    @Override
    public void onValue(Integer value) {
        ViewUtils.bindBadgeCount(this.activity.toolbar, value);
    }
}
