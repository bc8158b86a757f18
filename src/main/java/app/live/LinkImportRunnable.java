/*
 * Delivers a SyncSnapshot to the link-import progress screen from one of two sources, chosen by
 * mode: mode 0 ends a busy operation and re-enables the buttons, and any other mode ends a
 * scheduled poll. Each run compares its generation with the activity's current generation, so
 * results from before a newer generation are dropped. Nothing is rendered into a finishing or
 * destroyed activity.
 */
package app.live;

import com.obtaza.ailive.LinkImportProgressActivity;

public final class LinkImportRunnable implements Runnable {
    public final int mode;
    public final LinkImportProgressActivity activity;
    public final int generation;
    public final SyncSnapshot snapshot;

    /**
     * Argument order differs from field order: generation is the second argument and mode is the
     * last.
     */
    public LinkImportRunnable(LinkImportProgressActivity linkImportProgressActivity, int i, SyncSnapshot syncSnapshot, int i2) {
        this.mode = i2;
        this.activity = linkImportProgressActivity;
        this.generation = i;
        this.snapshot = syncSnapshot;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                LinkImportProgressActivity linkImportProgressActivity = this.activity;
                // busy is cleared before the generation check, so even a stale result frees the
                // activity for a new operation.
                linkImportProgressActivity.busy = false;
                if (this.generation == linkImportProgressActivity.generation && !this.activity.isFinishing()) {
                    if (!this.activity.isDestroyed()) {
                        this.activity.setButtonsEnabled(true);
                        this.activity.renderState(this.snapshot);
                        return;
                    }
                    return;
                }
                return;
            default:
                LinkImportProgressActivity linkImportProgressActivity2 = this.activity;
                // pollScheduled is reset before any check, so it is cleared even when this
                // snapshot is discarded.
                linkImportProgressActivity2.pollScheduled = false;
                if (this.generation == linkImportProgressActivity2.generation && !this.activity.isFinishing()) {
                    if (!this.activity.isDestroyed()) {
                        this.activity.renderState(this.snapshot);
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
