/*
 * Splits slot activation into two stages. A mode-0 instance can run on any thread and posts a
 * mode-1 copy through the fragment's runOnUiThread. That copy clears the fragment's loading flag
 * and then activates the requested slot.
 */
package app.live;

/**
 * Hops onto the fragment's UI thread, then activates the requested slot there.
 */
public final class DeferredTask3 implements Runnable {
    public final int mode;
    public final VoiceSlotsFragment owner;
    public final TrialListenContext request;

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                VoiceSlotsFragment voiceSlotsFragment = this.owner;
                voiceSlotsFragment.runOnUiThread(new DeferredTask3(voiceSlotsFragment, this.request, 1));
                return;
            // Every mode other than 0 lands here, so only mode 0 posts itself onward; the flag is
            // reset before activateSlot runs.
            default:
                this.owner.loading = false;
                this.owner.activateSlot(this.request);
                return;
        }
    }

    public DeferredTask3(VoiceSlotsFragment voiceCloneFragment, TrialListenContext requestVoice, int i) {
        this.mode = i;
        this.owner = voiceCloneFragment;
        this.request = requestVoice;
    }
}
