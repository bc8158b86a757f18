/*
 * Immutable notice with two constructors. The string form replaces nulls with empty strings and
 * clamps priority at zero. The object form stores a status and a result as primary and secondary,
 * as given.
 */
package app.live;

public final class Notice {
    public final String label;
    public final Object primary;
    public final boolean enabled;
    public final Object secondary;
    public final int priority;

    public Notice(int priority, String label, String primary, String secondary, boolean enabled) {
        this.label = label == null ? "" : label;
        this.primary = primary == null ? "" : primary;
        this.enabled = enabled;
        this.secondary = secondary == null ? "" : secondary;
        // Negative priorities become 0, so -3 gives 0. The other constructor does not clamp.
        this.priority = Math.max(0, priority);
    }

    public Notice(int priority, boolean enabled, SessionStatus sessionStatus, LiveResult liveResult, String label) {
        this.priority = priority;
        this.enabled = enabled;
        // primary and secondary are typed Object so they can hold either strings or these status
        // and result objects. Nulls are kept here.
        this.primary = sessionStatus;
        this.secondary = liveResult;
        this.label = label == null ? "" : label;
    }
}
