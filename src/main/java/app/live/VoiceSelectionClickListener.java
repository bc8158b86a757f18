/*
 * Click handler for two voice-selection buttons, chosen by the action code: 0 closes the activity,
 * and any other value opens the voice-clone screen.
 */
package app.live;

import android.content.Intent;
import android.view.View;

import com.obtaza.ailive.VoiceCloneActivity;
import com.obtaza.ailive.VoiceSelectionActivity;

public final class VoiceSelectionClickListener implements View.OnClickListener {
    public final int action;
    public final VoiceSelectionActivity activity;

    public VoiceSelectionClickListener(VoiceSelectionActivity voiceSelectionActivity, int i) {
        this.action = i;
        this.activity = voiceSelectionActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = this.action;
        VoiceSelectionActivity voiceSelectionActivity = this.activity;
        switch (i) {
            case 0:
                int i2 = VoiceSelectionActivity.DEFAULT_VALUE;
                voiceSelectionActivity.finish();
                return;
            default:
                int i3 = VoiceSelectionActivity.DEFAULT_VALUE;
                voiceSelectionActivity.getClass();
                // The activity's backendUrl is passed on as the voiceCloneBackendUrl extra, so the
                // clone screen receives the same backend address.
                voiceSelectionActivity.startActivity(new Intent(voiceSelectionActivity, (Class<?>) VoiceCloneActivity.class).putExtra("voiceCloneBackendUrl", voiceSelectionActivity.backendUrl));
                return;
        }
    }
}
