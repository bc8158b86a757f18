/*
 * Performs one of several actions for the link import progress screen, chosen by step. Step 0
 * starts a fetch and passes step 2 as its callback; steps 1, 2 and the default close the screen;
 * step 3 schedules polling; and step 4 starts a guarded refresh on the screen's executor.
 */
package app.live;

import android.widget.Toast;

import com.obtaza.ailive.LinkImportProgressActivity;

import java.util.concurrent.Executor;

public final class LinkImportTask3 implements Runnable {
    public final int step;

    public final LinkImportProgressActivity activity;

    public LinkImportTask3(LinkImportProgressActivity activity, int step) {
        this.step = step;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.step) {
            case 0: {
                LinkImportProgressActivity linkImportProgressActivity = this.activity;
                // Step 2 is handed over as the follow-up task; it shows a short toast and finishes
                // the screen.
                linkImportProgressActivity.startFetch(false, new LinkImportTask3(linkImportProgressActivity, 2));
                return;
            }
            case 1: {
                LinkImportProgressActivity linkImportProgressActivity = this.activity;
                // Opens the paste screen for the same backend URL, then closes this one.
                ActivityHelper.openLinkImportPaste(linkImportProgressActivity, linkImportProgressActivity.backendUrl);
                linkImportProgressActivity.finish();
                return;
            }
            case 2: {
                LinkImportProgressActivity linkImportProgressActivity = this.activity;
                Toast.makeText(linkImportProgressActivity, 2131887054, 0).show();
                linkImportProgressActivity.finish();
                return;
            }
            case 3: {
                LinkImportProgressActivity linkImportProgressActivity = this.activity;
                linkImportProgressActivity.schedulePoll();
                return;
            }
            case 4: {
                LinkImportProgressActivity linkImportProgressActivity = this.activity;
                Executor executor = linkImportProgressActivity.executor;
                // Does nothing while a refresh is running, while no executor exists, or until the
                // screen reports ready.
                if (linkImportProgressActivity.busy || executor == null || !linkImportProgressActivity.isReady()) {
                    return;
                }
                linkImportProgressActivity.busy = true;
                // The scheduled poll is removed from the handler before the refresh starts, and
                // buttons stay disabled until the screen re-enables them.
                linkImportProgressActivity.mainHandler.removeCallbacks(linkImportProgressActivity.pollTask);
                linkImportProgressActivity.setButtonsEnabled(false);
                // The incremented generation number is passed to LinkImportTask4 along with the
                // session value.
                int generation = ++linkImportProgressActivity.generation;
                String session = (String) linkImportProgressActivity.session.method;
                executor.execute(new LinkImportTask4(linkImportProgressActivity, session, generation, 0));
                return;
            }
            default: {
                this.activity.finish();
                return;
            }
        }
    }
}
