package app.live;

import java.util.List;

/**
 * A stored connection snapshot that ConnectionInfo.build turns into a ConnectionInfo: key, label,
 * URL, priority and switches, the mode ("dual" or another, or null) and the primary and secondary
 * credentials.
 */
public final class ErrorPayload {
    public final String key;
    public final String label;
    public final String url;
    public final int priority;
    public final boolean enabled;
    public final boolean muted;
    public final String mode;
    public final Credential primary;
    public final Credential secondary;
    public final List tags;

    public ErrorPayload(String key, String label, String url, int priority, boolean enabled, boolean muted, String mode,
                        Credential primary, Credential secondary, List tags) {
        this.key = key;
        this.label = label;
        this.url = url;
        this.priority = priority;
        this.enabled = enabled;
        this.muted = muted;
        this.mode = mode;
        this.primary = primary;
        this.secondary = secondary;
        this.tags = tags;
    }

    public boolean isMuted() {
        return muted;
    }
}
