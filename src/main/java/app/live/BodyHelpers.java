package app.live;

import com.obtaza.ailive.VoiceCloneActivity;

/** Helpers posted to the voice clone screen. */
public final class BodyHelpers {
    private BodyHelpers() {
    }

    /**
     * Kind 7: the recorder stopped by itself (1 the 30 s limit or silence after speech, 2 the
     * limit with no speech, 3 silence), so the screen takes what was recorded.
     */
    public static final class RetryRunnable implements Runnable {
        public final PlaybackAttemptLedger listener;
        public final int reason;
        public final int kind;

        public RetryRunnable(PlaybackAttemptLedger listener, int reason, int kind) {
            this.listener = listener;
            this.reason = reason;
            this.kind = kind;
        }

        @Override
        public void run() {
            VoiceCloneActivity activity = (VoiceCloneActivity) listener.period;
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                activity.onCaptureStopped(reason);
            }
        }
    }
}
