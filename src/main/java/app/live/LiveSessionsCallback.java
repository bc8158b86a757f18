/*
 * Bridges three callback interfaces to one ChannelLiveSessionsActivity: a value updates the pull
 * hint, completion loads the first page, and an error stops loading.
 */
package app.live;

import android.view.View;
import android.widget.TextView;

import com.obtaza.ailive.ChannelLiveSessionsActivity;
import com.obtaza.ailive.R;

public final class LiveSessionsCallback implements ActionCallback, ErrorCallback, IntegerCallback {
    public final ChannelLiveSessionsActivity activity;

    public LiveSessionsCallback(ChannelLiveSessionsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onValue(Integer value) {
        activity.showPullHint(value);
    }

    @Override
    public void onComplete() {
        activity.loadFirstPage();
    }

    @Override
    public void onError(ApiException4 exception, String message) {
        // Loading and the pull hint are cleared first on every error.
        activity.loading = false;
        activity.showPullHint(null);
        // Once data has loaded the error is only toasted; before that the skeleton is hidden and
        // the error view shows the message.
        if (activity.loaded) {
            activity.showToast(message);
        } else {
            activity.rootView.findViewById(R.id.skeleton).setVisibility(View.GONE);
            activity.rootView.findViewById(R.id.error).setVisibility(View.VISIBLE);
            ((TextView) activity.rootView.findViewById(R.id.error_message)).setText(message);
        }
    }
}
