/*
 * Runnable for VoiceSelectionActivity where kind picks the job: 1 finishes the activity, 0 loads
 * the catalog, and any other kind hides the status view.
 */
package app.live;

import android.view.View;

import com.obtaza.ailive.VoiceSelectionActivity;

public final class VoiceSelectionTask implements Runnable {
    public final int kind;
    public final VoiceSelectionActivity activity;
    public VoiceSelectionTask(VoiceSelectionActivity a, int kind) {
        this.kind = kind;
        this.activity = a;
    }
    @Override
    public void run() {
        VoiceSelectionActivity a = this.activity;
        switch(kind) {
            case 1: a.finish(); break;
            case 0: {
                a.loadCatalog();
                break;
            }
            default: {
                a.statusView.setVisibility(View.GONE);
                break;
            }
        }
    }
}
