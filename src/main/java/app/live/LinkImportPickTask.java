/*
 * Result step for a link import pick. Mode 0 opens the import progress screen for the activity's
 * importId and closes the picker; any other mode shows a short toast and closes it. Both act only
 * while the task's requestId still equals the activity's and the activity is neither finishing nor
 * destroyed.
 */
package app.live;

import android.widget.Toast;

import com.obtaza.ailive.LinkImportPickActivity;

public final class LinkImportPickTask implements Runnable {
    public final int mode;
    public final LinkImportPickActivity activity;
    public final int requestId;

    /**
     * The arguments come as activity, request id, then mode, which differs from the field order.
     */
    public LinkImportPickTask(LinkImportPickActivity linkImportPickActivity, int i, int i1) {
        this.mode = i1;
        this.activity = linkImportPickActivity;
        this.requestId = i;
    }

    @Override
    public final void run() {
        LinkImportPickActivity activity = this.activity;
        // Stale requests and closed screens are ignored
        switch (mode) {
            case 0 -> {
                if (this.requestId == activity.requestId && !activity.isFinishing() && !activity.isDestroyed()) {
                    ActivityHelper.openLinkImportProgress(activity, activity.backendUrl, activity.importId);
                    activity.finish();
                }
            }
            default -> {
                if (this.requestId == activity.requestId && !activity.isFinishing() && !activity.isDestroyed()) {
                    Toast.makeText(activity, 2131887054, Toast.LENGTH_SHORT).show();
                    activity.finish();
                }
            }
        }
    }
}
