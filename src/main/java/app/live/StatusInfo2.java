/*
 * Immutable holder of a state code, a usage quota, a message and an optional detail. EMPTY is a
 * shared default with state 1, a placeholder quota, an empty message and a null detail.
 */
package app.live;

public final class StatusInfo2 {
    public final int state;
    public final UsageQuota info;
    public final String message;
    public final String detail;

    public StatusInfo2(int state, UsageQuota info, String message, String detail) {
        this.state = state;
        this.info = info;
        this.message = message;
        this.detail = detail;
    }

    public static final StatusInfo2 EMPTY = new StatusInfo2(
            1,
            new UsageQuota(-1L, -1L, "", 0L, 0L, -1L),
            "", null);
}
