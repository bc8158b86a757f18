/*
 * Runnable with two behaviours, chosen by kind. Kind 0 plays received audio bytes on a
 * voice-selection screen. It does so only if the carried index still matches the activity's
 * requestCounter and the activity is not finishing, so results from superseded requests are
 * dropped. Any other kind passes index and payload to the deliver method of the worker task's
 * target.
 */
package app.live;

import app.work.WorkerTask;
import com.obtaza.ailive.VoiceSelectionActivity;

public final class VoiceTaskRunnable implements Runnable {
    public final int index;
    public final int kind;
    public final Object payload;
    public final Object target;

    public VoiceTaskRunnable(Object obj, int i, Object obj2, int i2) {
        this.kind = i2;
        this.target = obj;
        this.index = i;
        this.payload = obj2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                VoiceSelectionActivity voiceSelectionActivity = (VoiceSelectionActivity) this.target;
                byte[] bArr = (byte[]) this.payload;
                int i = this.index;
                int i2 = voiceSelectionActivity.requestCounter;
                // Example: if requestCounter has moved on to 4 while this task carries 3, nothing
                // happens, and the busy state is not cleared either.
                if (i == i2 && !voiceSelectionActivity.isFinishing()) {
                    voiceSelectionActivity.setBusy(false);
                    if (voiceSelectionActivity.voiceManager != null) {
                        voiceSelectionActivity.showStatus(voiceSelectionActivity.getString(2131888247), false);
                        DraftRecoveryStore draftRecoveryStore = voiceSelectionActivity.voiceManager;
                        PlaybackAttemptLedger playbackAttemptLedger = new PlaybackAttemptLedger(12, voiceSelectionActivity);
                        // The player comes from the voice manager's secondary slot; if it is
                        // absent, playback is skipped even though the status text was already
                        // shown.
                        WavPlayer wavPlayer = (WavPlayer) draftRecoveryStore.secondary;
                        if (wavPlayer != null) {
                            wavPlayer.play(bArr, playbackAttemptLedger);
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            default:
                WorkerTask workerTask = (WorkerTask) this.target;
                workerTask.target.deliver(this.index, this.payload);
                return;
        }
    }
}
