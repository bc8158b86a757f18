/*
 * Immutable triple of a status code, a count and a retryable flag.
 */
package app.live;

public final class StatusInfo {
    public final int code;
    public final int count;
    public final boolean retryable;

    public StatusInfo(int i, int i2, boolean z) {
        this.code = i;
        this.retryable = z;
        this.count = i2;
    }
}
