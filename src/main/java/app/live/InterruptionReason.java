/*
 * Two interruption reasons, each carrying a fixed message resource id.
 */
package app.live;

public enum InterruptionReason {
    DEVICE_LOST(2131887876),
    SERVICE_INTERRUPTED(2131887878);
    public final int messageResId;

    InterruptionReason(int resId) {
        this.messageResId = resId;
    }
}
