/*
 * Click handler bound to one voice item. On click it passes that item to the owning
 * VoiceSelectionActivity through submitVoiceTask, for either value of kind; the activity and item
 * are held as final fields.
 */
package app.live;

import android.view.View;

import com.obtaza.ailive.VoiceSelectionActivity;

public final class VoiceSelectClickListener implements View.OnClickListener {

    public final int kind;
    public final VoiceSelectionActivity activity;
    public final TrialListenContext item;

    public VoiceSelectClickListener(VoiceSelectionActivity activity, TrialListenContext item, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onClick(View view) {
        if (kind == 0) {
            int mode = VoiceSelectionActivity.SELECTION_MODE;
            activity.submitVoiceTask(item);
        } else {
            int mode = VoiceSelectionActivity.SELECTION_MODE;
            activity.submitVoiceTask(item);
        }
    }
}
