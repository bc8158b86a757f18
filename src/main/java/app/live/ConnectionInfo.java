/*
 * Immutable connection settings built from a payload snapshot, with credentials placed into fixed
 * slots. The constructor normalizes the text fields. build chooses between the snapshot's own
 * credentials and a fallback.
 */
package app.live;

import java.util.ArrayList;
import java.util.List;

public final class ConnectionInfo {
    public final String key;

    public final String label;

    public final String url;

    public final int priority;

    public final boolean enabled;

    public final boolean muted;

    public final String mode;

    public final String region;

    public final String token;

    public final String locale;

    public final String extra;

    public final ArrayList tags;

    /**
     * Null key, label and url become empty strings, and region and locale are also trimmed. mode,
     * token and extra stay as given, and tags is copied or left null.
     */
    public ConnectionInfo(String key, String label, String url, int priority, boolean enabled, boolean muted, String mode, String region, String token, String locale, String extra, List tags) {
        this.key = key == null ? "" : key;
        this.label = label == null ? "" : label;
        this.url = url == null ? "" : url;
        this.priority = priority;
        this.enabled = enabled;
        this.muted = muted;
        this.mode = mode;
        this.region = region == null ? "" : region.trim();
        this.token = token;
        this.locale = locale == null ? "" : locale.trim();
        this.extra = extra;
        this.tags = tags == null ? null : new ArrayList(tags);
    }

    public static ConnectionInfo build(ErrorPayload snapshot, Credential fallback) {
        boolean enabled = snapshot.enabled;
        String explicitMode = snapshot.mode;
        Credential dual = snapshot.primary;
        // A disabled snapshot gets priority 0. An enabled one is clamped at 0, so -3 becomes 0 and
        // 7 stays 7.
        int priority = enabled ? Math.max(0, snapshot.priority) : 0;
        // The fallback is used only when there is neither a primary credential nor an explicit
        // mode. Its scoped flag picks the mode, its value fills the region slot and its scope
        // fills the locale slot.
        if (dual == null && explicitMode == null && fallback != null) {
            return new ConnectionInfo(snapshot.key, snapshot.label, snapshot.url, priority, snapshot.enabled, snapshot.isMuted(), fallback.scoped ? "dual" : "single", fallback.value, null, fallback.scope, null, snapshot.tags);
        }
        // Any explicit mode other than "dual" becomes "single", and a null mode stays null.
        final String mode = explicitMode == null ? null : ("dual".equals(explicitMode) ? "dual" : "single");
        // A credential that is not scoped is dropped, which leaves an empty value and a null scope
        // in its slots.
        final Credential primary = dual != null && dual.scoped ? dual : null;
        final Credential secondary = snapshot.secondary != null && snapshot.secondary.scoped ? snapshot.secondary : null;
        return new ConnectionInfo(snapshot.key, snapshot.label, snapshot.url, priority, snapshot.enabled, snapshot.isMuted(), mode,
                primary == null ? "" : primary.value, primary == null ? null : primary.scope,
                secondary == null ? "" : secondary.value, secondary == null ? null : secondary.scope, snapshot.tags);
    }
}
