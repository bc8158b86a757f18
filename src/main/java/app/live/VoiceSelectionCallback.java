/*
 * Kind 0 passes every snapshot straight to BroadcastConfigActivity.applySnapshot, and any other
 * kind filters it for VoiceSelectionActivity. The filter drops the snapshot when the activity is
 * finishing or destroyed, when it is null, when its status is 1, when it does not match the
 * activity's backend, credential method and live slot, or when its style is "mode". Statuses 2 and
 * 3 show the slow or timeout notice on every matching snapshot. Every other status acts at most
 * once per revision: 4 reports a failure, 6 saves a target id, and the rest save the snapshot's
 * language as the selected version and set an OK result.
 */
package app.live;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.obtaza.ailive.BroadcastConfigActivity;
import com.obtaza.ailive.R;
import com.obtaza.ailive.VoiceSelectionActivity;

// Delivers a task snapshot to BroadcastConfigActivity or VoiceSelectionActivity, chosen by kind.
public final class VoiceSelectionCallback implements SnapshotListener {
    public final int kind;
    public final AppCompatActivity target;

    public VoiceSelectionCallback(AppCompatActivity contextOwner, int i) {
        this.kind = i;
        this.target = contextOwner;
    }

    @Override
    public final void onSnapshot(TaskSnapshot snapshot) {
        handleResult(snapshot);
    }

    public final void handleResult(TaskSnapshot c2dmSettings1) {
        int kind = this.kind;
        AppCompatActivity contextOwner = this.target;
        switch (kind) {
            case 0:
                BroadcastConfigActivity broadcastConfigActivity = (BroadcastConfigActivity) contextOwner;
                int i = BroadcastConfigActivity.DEFAULT_VALUE;
                broadcastConfigActivity.applySnapshot(c2dmSettings1);
                return;
            default:
                VoiceSelectionActivity voiceSelectionActivity = (VoiceSelectionActivity) contextOwner;
                int i2 = VoiceSelectionActivity.DEFAULT_VALUE;
                if (voiceSelectionActivity.isFinishing() || voiceSelectionActivity.isDestroyed() || c2dmSettings1 == null) {
                    return;
                }
                String str = c2dmSettings1.style;
                String str2 = c2dmSettings1.message;
                int i3 = c2dmSettings1.status;
                String str3 = c2dmSettings1.mode;
                String str4 = c2dmSettings1.language;
                if (i3 == 1) {
                    return;
                }
                String str5 = voiceSelectionActivity.backendUrl;
                RequestBuilder c = voiceSelectionActivity.credentials;
                // Null credentials are matched with an empty method string.
                if (c2dmSettings1.matches(str5, c == null ? "" : (String) c.method, voiceSelectionActivity.liveSlotId) && !"mode".equals(str)) {
                    if (i3 == 2) {
                        voiceSelectionActivity.showStatus(voiceSelectionActivity.getString(R.string.voice_selection_jump_slow), false);
                        return;
                    }
                    if (i3 == 3) {
                        voiceSelectionActivity.showStatus(voiceSelectionActivity.getString(R.string.voice_selection_jump_timeout), false);
                        return;
                    }
                    // A snapshot whose revision equals lastActionTime is ignored, so the outcomes
                    // below run once per revision. The slow and timeout notices above are not
                    // deduplicated this way.
                    long j = c2dmSettings1.revision;
                    if (j != voiceSelectionActivity.lastActionTime) {
                        voiceSelectionActivity.lastActionTime = j;
                        if (i3 == 4) {
                            voiceSelectionActivity.showStatus(voiceSelectionActivity.getString(R.string.voice_selection_jump_failed, str2), true);
                            return;
                        }
                        if (i3 == 6) {
                            Credential credential = c2dmSettings1.result;
                            // Takes the credential's scope for the "assistant" style and its value
                            // for any other style. A missing credential gives an empty id, which
                            // leads to the missing-id message.
                            String str6 = credential == null ? "" : "assistant".equals(str) ? credential.scope : credential.value;
                            if (str6.isEmpty()) {
                                voiceSelectionActivity.showStatus(voiceSelectionActivity.getString(R.string.voice_selection_jump_missing_id, str2), true);
                                return;
                            }
                            voiceSelectionActivity.updateSelectedVersion(str, str6);
                            // Falls back to the raw id when no label is known for it or the label
                            // is empty.
                            String str7 = (String) voiceSelectionActivity.labelsById.get(str6);
                            if (str7 == null || str7.isEmpty()) {
                                str7 = str6;
                            }
                            voiceSelectionActivity.showStatus(voiceSelectionActivity.getString(R.string.voice_selection_jump_target_saved, str7), true);
                            return;
                        }
                        // Statuses other than 1, 2, 3, 4 and 6 (for example 5) save the language
                        // as the selected version. The display label is the mode unless it is
                        // empty, in which case it is the language.
                        voiceSelectionActivity.updateSelectedVersion(str, str4);
                        voiceSelectionActivity.showStatus(voiceSelectionActivity.getString("assistant".equals(TextFormatUtils.roleOf(str)) ? R.string.voice_selection_jump_assistant_saved : R.string.voice_selection_jump_worker_saved, str3.isEmpty() ? str4 : str3), false);
                        // -1 is Activity.RESULT_OK. The extras carry the version id, display
                        // label, role and a saved flag.
                        voiceSelectionActivity.setResult(-1, new Intent().putExtra("voiceSelectionResultVersionId", str4).putExtra("voiceSelectionResultLabel", str3.isEmpty() ? str4 : str3).putExtra("voiceSelectionResultRole", TextFormatUtils.roleOf(str)).putExtra("voiceSelectionResultSaved", true));
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
