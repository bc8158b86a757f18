/*
 * One click listener class for StatsReportActivity's controls. The action number given at
 * construction decides what a click does: close the screen, reload the current range, request the
 * full history, or load a fixed range.
 */
package app.live;

import android.view.View;

import com.obtaza.ailive.StatsReportActivity;

public final class StatsClickListener implements View.OnClickListener {
    public final int action;
    public final StatsReportActivity activity;

    public StatsClickListener(StatsReportActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            // Actions 0 and 2 both close the activity.
            case 0: {
                int flags = StatsReportActivity.NO_FLAGS;
                activity.finish();
                return;
            }
            case 1:
                // Reads rangeKey at click time, so it reloads whichever range is selected then,
                // not the one selected when the listener was built.
                activity.loadStats(activity.rangeKey);
                return;
            case 2: {
                int flags = StatsReportActivity.NO_FLAGS;
                activity.finish();
                return;
            }
            case 3: {
                int flags = StatsReportActivity.NO_FLAGS;
                activity.requestFullHistory();
                return;
            }
            // Actions 4, 5 and 6 load today, 7d and month. Every other number, negatives included,
            // falls through to all.
            case 4: {
                int flags = StatsReportActivity.NO_FLAGS;
                activity.loadStats("today");
                return;
            }
            case 5: {
                int flags = StatsReportActivity.NO_FLAGS;
                activity.loadStats("7d");
                return;
            }
            case 6: {
                int flags = StatsReportActivity.NO_FLAGS;
                activity.loadStats("month");
                return;
            }
            default: {
                int flags = StatsReportActivity.NO_FLAGS;
                activity.loadStats("all");
                return;
            }
        }
    }
}
