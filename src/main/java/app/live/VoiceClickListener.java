package app.live;

import android.view.View;

import com.obtaza.ailive.VoiceSelectionActivity;

/** Picks a voice version on the selection screen: kind 0 is its select button, 1 the row itself. */
public final class VoiceClickListener implements View.OnClickListener {
    public final VoiceSelectionActivity activity;
    public final String versionId;
    public final int kind;

    public VoiceClickListener(VoiceSelectionActivity activity, String versionId, int kind) {
        this.activity = activity;
        this.versionId = versionId;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        activity.selectVersion(versionId);
    }
}
