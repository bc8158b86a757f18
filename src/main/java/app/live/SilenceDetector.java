package app.live;

/**
 * Alerts when the live output stays silent (muted or at 0% volume) for SILENCE_ALERT_MS, and
 * clears the alert as soon as sound is back.
 */
public final class SilenceDetector {
    public static final long SILENCE_ALERT_MS = 10_000L;

    public long silentSince;
    public boolean alerting;

    public final synchronized EnqueueDecision update(long now, boolean silent) {
        if (!silent) {
            silentSince = 0L;
            if (!alerting) return EnqueueDecision.NONE;
            alerting = false;
            return new EnqueueDecision(false, false, true, true);
        }
        if (silentSince <= 0L) {
            silentSince = now;
            return EnqueueDecision.NONE;
        }
        if (alerting || now - silentSince < SILENCE_ALERT_MS) return EnqueueDecision.NONE;
        alerting = true;
        return new EnqueueDecision(true, true, false, true);
    }
}
