package app.live;

/**
 * A LiveEventRecord of type "audio_cancel" that also carries a primary and a secondary text.
 */
public final class AudioCancelEvent extends LiveEventRecord {

    public final String primaryText;

    public final String secondaryText;

    public AudioCancelEvent(int index, String title, String detail, long startCountdown, long endCountdown, long duration, long cooldownMillis, String primaryText, String secondaryText, String rawPayload) {
        // The parent constructor takes the timings before the type and texts, so this order must
        // not be changed.
        super(index, startCountdown, endCountdown, duration, cooldownMillis, "audio_cancel", title, detail, rawPayload);
        this.primaryText = primaryText;
        this.secondaryText = secondaryText;
    }
}
