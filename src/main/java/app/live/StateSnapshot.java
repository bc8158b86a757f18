package app.live;

import java.util.List;

/**
 * The recent viewers of one platform, as the ignore list shows them: enabled when the backend
 * reported a session, active while that session is live, and the viewers (UpdateInfo: nickname,
 * user id, last kind, last text, last time, ignored, own account).
 */
public final class StateSnapshot {
    public final boolean enabled;
    public final boolean active;
    public final List<UpdateInfo> items;

    public StateSnapshot(boolean enabled, boolean active, List<UpdateInfo> items) {
        this.enabled = enabled;
        this.active = active;
        this.items = items;
    }
}
