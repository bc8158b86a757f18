/*
 * Runnable posted to a StatsReportActivity that performs one UI step picked by action. 0 clears
 * fullHistoryLoading and requests the full history again, 1 clears it and shows a sync message in
 * the footer, 2 finishes the activity, and other values switch to the loading view.
 */
package app.live;

import android.view.View;

import com.obtaza.ailive.R;
import com.obtaza.ailive.StatsReportActivity;

public final class StatsReportTask implements Runnable {
    public final int action;
    public final StatsReportActivity activity;

    public StatsReportTask(StatsReportActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (action) {
            case 0 -> {
                activity.fullHistoryLoading = false;
                activity.requestFullHistory();
            }
            case 1 -> {
                activity.fullHistoryLoading = false;
                activity.footerText.setText(R.string.fulfillment_sync_toast);
            }
            case 2 -> activity.finish();
            default -> {
                // Cancels any loading indicator and hides the scroll and empty views before
                // showing the loading container.
                if (activity.loadingIndicator != null) {
                    activity.loadingIndicator.cancel();
                }
                activity.scrollView.setVisibility(View.GONE);
                activity.emptyView.setVisibility(View.GONE);
                activity.loadingContainer.setVisibility(View.VISIBLE);
                activity.unusedLabel.setText(R.string.fulfillment_loading);
            }
        }
    }
}
