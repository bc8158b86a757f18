/*
 * Row click handler for an IgnoreListActivity, tied to one LabelSet entry. Mode 0 selects the
 * entry by its firstText and rebinds the content. Any other mode, when a selection exists, marks
 * the activity busy and queues a PlaybackTask3 on its executor. Both modes do nothing while the
 * activity is busy.
 */
package app.live;

import android.view.View;

import com.obtaza.ailive.IgnoreListActivity;

import java.util.concurrent.RejectedExecutionException;

public final class IgnoreListClickListener2 implements View.OnClickListener {
    public final int mode;
    public final IgnoreListActivity activity;
    public final LabelSet entry;

    public IgnoreListClickListener2(IgnoreListActivity activity, LabelSet entry, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.entry = entry;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                IgnoreListActivity ignoreListActivity = activity;
                if (!ignoreListActivity.busy) {
                    ignoreListActivity.selectedId = entry.firstText;
                    ignoreListActivity.bindContent();
                    return;
                }
                return;
            default:
                IgnoreListActivity ignoreListActivity2 = activity;
                if (!ignoreListActivity2.busy && ignoreListActivity2.selection != null) {
                    // busy is set before the task is submitted, so a second click cannot queue
                    // another one.
                    ignoreListActivity2.busy = true;
                    try {
                        ignoreListActivity2.executor.execute(new PlaybackTask3(ignoreListActivity2, ignoreListActivity2.platform, entry, 21));
                        return;
                    } catch (RejectedExecutionException unused) {
                        return;
                    }
                }
                return;
        }
    }
}
