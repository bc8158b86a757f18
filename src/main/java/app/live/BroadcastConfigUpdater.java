package app.live;

import com.obtaza.ailive.BroadcastConfigActivity;

import java.util.Map;

/**
 * On the UI thread: takes the labels of the merchant's voices (voice id to label, BroadcastLoadTask)
 * for the host and assistant voices of the slot's assignment, when the screen still shows that
 * assignment or a refresh is forced.
 */
public final class BroadcastConfigUpdater implements Runnable {
    public final BroadcastConfigActivity activity;
    public final Map labels;
    public final long start;
    public final long end;
    public final long offset;
    public final ConnectionInfo assignment;
    public final boolean forceRefresh;

    public BroadcastConfigUpdater(BroadcastConfigActivity activity, Map labels, long start, long end, long offset,
            ConnectionInfo assignment, boolean forceRefresh) {
        this.activity = activity;
        this.labels = labels;
        this.start = start;
        this.end = end;
        this.offset = offset;
        this.assignment = assignment;
        this.forceRefresh = forceRefresh;
    }

    @Override
    public void run() {
        BroadcastConfigActivity activity = this.activity;
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        String host = (String) labels.get(assignment.region);
        String assistant = (String) labels.get(assignment.locale);
        if (host != null && (forceRefresh || assignment.region.equals(activity.hostVoiceId))) {
            activity.hostVoiceLabel = host;
        }
        if (assistant != null && (forceRefresh || assignment.locale.equals(activity.assistantVoiceId))) {
            activity.assistantVoiceLabel = assistant;
        }
        activity.updateVoiceViews();
    }
}
