/*
 * Handles taps on IgnoreListActivity's controls, choosing the behaviour by an action number fixed
 * at construction. Most actions change activity state and then call bindContent to redraw the
 * list. The policy toggle updates the stored ChannelSelection at once and hands follow-up work to
 * the activity's executor through IgnoreListTask.
 */
package app.live;

import android.view.View;

import com.obtaza.ailive.IgnoreListActivity;

import java.util.concurrent.RejectedExecutionException;

public final class IgnoreListClickListener implements View.OnClickListener {
    public final int action;
    public final IgnoreListActivity activity;

    public IgnoreListClickListener(IgnoreListActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        int action = this.action;
        IgnoreListActivity activity = this.activity;
        // Actions: 0 closes, 1 clears the filter, 2 and 3 pick a platform, 4 toggles the policy, 5
        // adds, 6 imports, and anything else adds as 5 does.
        switch (action) {
            case 0:
                int defaultFilter = IgnoreListActivity.DEFAULT_FILTER;
                activity.finish();
                return;
            case 1:
                // Setting selectedId to the empty string removes the current selection before the
                // list is rebuilt.
                activity.selectedId = "";
                activity.bindContent();
                return;
            case 2:
                defaultFilter = IgnoreListActivity.DEFAULT_FILTER;
                Platform p = activity.platform;
                Platform target = Platform.DOUYIN;
                // This is a reference comparison on the enum. Tapping the platform that is already
                // active does nothing, so the current selection survives. A real switch also drops
                // selectedId.
                if (target != p) {
                    activity.platform = target;
                    activity.selectedId = "";
                    activity.bindContent();
                }
                return;
            case 3:
                defaultFilter = IgnoreListActivity.DEFAULT_FILTER;
                p = activity.platform;
                target = Platform.WECHAT_CHANNELS;
                if (target != p) {
                    activity.platform = target;
                    activity.selectedId = "";
                    activity.bindContent();
                }
                return;
            case 4:
                ChannelSelection policy = activity.selection;
                // With no loaded policy there is nothing to toggle. While policyUpdating is true a
                // further tap is dropped, so two toggles cannot overlap.
                if (policy == null || activity.policyUpdating) {
                    return;
                }
                boolean wasEnabled = policy.enabled;
                boolean enabled = !wasEnabled;
                activity.policyUpdating = true;
                // A new ChannelSelection is built with enabled flipped, keeping maxCount and
                // itemsByPlatform. It is bound immediately, so the screen shows the new state
                // before the task runs.
                activity.selection = new ChannelSelection(policy.maxCount, enabled, policy.itemsByPlatform);
                activity.bindContent();
                // The task receives both the new value and the previous one, for example true and
                // false when enabling.
                IgnoreListTask task = new IgnoreListTask(activity, enabled, wasEnabled);
                try {
                    activity.executor.execute(task);
                    return;
                }
                catch (RejectedExecutionException rejectedExecutionException) {
                    return;
                }
            case 5:
                defaultFilter = IgnoreListActivity.DEFAULT_FILTER;
                activity.showAddDialog();
                return;
            case 6:
                defaultFilter = IgnoreListActivity.DEFAULT_FILTER;
                activity.showPickDialog();
                return;
            default:
                defaultFilter = IgnoreListActivity.DEFAULT_FILTER;
                activity.showAddDialog();
        }
    }
}
