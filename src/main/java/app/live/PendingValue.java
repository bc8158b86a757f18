package app.live;

/**
 * A value handed over for a short time; it counts only until expiresAt (elapsedRealtime).
 */
public final class PendingValue {
    public String value;
    public long expiresAt;
}
