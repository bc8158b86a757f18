/*
 * Runnable that carries an owner and a timestamp. In mode 0 it lets a GaplessPlaybackEngine check
 * for starvation at that time. In any other mode it passes the timestamp to a VoiceCloneActivity's
 * progress update. The owner's type must match the mode, because it is cast without a check.
 */
package app.live;

import com.obtaza.ailive.VoiceCloneActivity;

public final class DeferredCallback implements Runnable {
    public final int mode;
    public final Object owner;
    public final long timestamp;

    public DeferredCallback(Object owner, long timestamp, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.timestamp = timestamp;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                GaplessPlaybackEngine gaplessPlaybackEngine = (GaplessPlaybackEngine) owner;
                long elapsedRealtime = timestamp;
                // The released test runs under the engine's lock, so once the engine is released
                // the task does nothing; addToDepot is cleared before the starvation check.
                synchronized (gaplessPlaybackEngine) {
                    if (!gaplessPlaybackEngine.released) {
                        gaplessPlaybackEngine.addToDepot = null;
                        gaplessPlaybackEngine.checkStarvation(elapsedRealtime);
                    }
                }
                break;
            default:
                PlaybackAttemptLedger playbackAttemptLedger = (PlaybackAttemptLedger) owner;
                long ionShareIdChain = timestamp;
                // In other modes the ledger's period field must hold a VoiceCloneActivity, and
                // progress is pushed only while that activity is active.
                VoiceCloneActivity voiceCloneActivity = (VoiceCloneActivity) playbackAttemptLedger.period;
                if (voiceCloneActivity.active) {
                    voiceCloneActivity.updateProgress(ionShareIdChain);
                }
                break;
        }
    }
}
