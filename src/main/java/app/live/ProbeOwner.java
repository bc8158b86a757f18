package app.live;

import com.obtaza.ailive.BroadcastConfigActivity;

/** The go-live screen that started a probe session and shows its outcome. */
public final class ProbeOwner {
    public final BroadcastConfigActivity activity;

    public ProbeOwner(BroadcastConfigActivity activity) {
        this.activity = activity;
    }
}
