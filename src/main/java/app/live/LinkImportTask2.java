/*
 * Runnable for LinkImportPickActivity whose mode picks the action. Mode 0 submits the current
 * selection as a LinkImportTask on the activity's executor. Mode 1 calls startImport, and any
 * other mode finishes the activity.
 */
package app.live;

import com.obtaza.ailive.LinkImportPickActivity;
import com.obtaza.ailive.R;

import java.util.concurrent.Executor;

public final class LinkImportTask2 implements Runnable {
    public final int mode;
    public final LinkImportPickActivity activity;

    public LinkImportTask2(LinkImportPickActivity linkImportPickActivity, int i) {
        this.mode = i;
        this.activity = linkImportPickActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.mode;
        LinkImportPickActivity linkImportPickActivity = this.activity;
        switch (i) {
            case 0:
                Executor executor = linkImportPickActivity.executor;
                // The submission runs only when no request is in flight and both an executor and a
                // selection exist; otherwise it returns without feedback.
                if (!linkImportPickActivity.busy && executor != null && linkImportPickActivity.selection != null) {
                    // busy is set and the confirm button disabled before submitting, so a repeated
                    // tap is ignored until something clears them.
                    linkImportPickActivity.busy = true;
                    linkImportPickActivity.findViewById(R.id.pick_confirm).setEnabled(false);
                    // Each submission gets the next id, so 3 becomes 4, and that id travels with
                    // the task.
                    int i2 = linkImportPickActivity.requestId + 1;
                    linkImportPickActivity.requestId = i2;
                    // session.method is cast to String for the task.
                    executor.execute(new LinkImportTask(linkImportPickActivity, (String) linkImportPickActivity.session.method, i2, 0));
                    return;
                }
                return;
            case 1:
                linkImportPickActivity.startImport();
                return;
            default:
                linkImportPickActivity.finish();
                return;
        }
    }
}
