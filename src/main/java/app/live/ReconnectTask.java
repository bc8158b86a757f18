/*
 * Two-step runnable for `VoiceSlotsFragment`. Kind 0 reposts a kind 1 copy with the same voice and
 * tag through `runOnUiThread`. Kind 1 clears the fragment's `slotBusy` and `loading` flags and
 * then calls `onSubmitVoice` again with that voice and tag.
 */
package app.live;

public final class ReconnectTask implements Runnable {

    public final int kind;

    public final VoiceSlotsFragment owner;

    public final CloneVoice request;

    public final String tag;

    /**
     * `n` selects the step; any value other than 0 runs the UI step directly.
     */
    public ReconnectTask(VoiceSlotsFragment voiceSlotsFragment, CloneVoice cloneVoice, String string, int n) {
        this.kind = n;
        this.owner = voiceSlotsFragment;
        this.request = cloneVoice;
        this.tag = string;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                // continue on the UI thread
                VoiceSlotsFragment voiceSlotsFragment = this.owner;
                voiceSlotsFragment.runOnUiThread(new ReconnectTask(voiceSlotsFragment, this.request, this.tag, 1));
                return;
            }
            default: {
                VoiceSlotsFragment voiceSlotsFragment = this.owner;
                // Both flags are cleared before the resubmission rather than after it.
                voiceSlotsFragment.slotBusy = false;
                voiceSlotsFragment.loading = false;
                voiceSlotsFragment.onSubmitVoice(this.request, this.tag);
                return;
            }
        }
    }
}
