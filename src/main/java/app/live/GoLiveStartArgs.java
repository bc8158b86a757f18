package app.live;

import com.obtaza.ailive.BroadcastConfigActivity;

/**
 * What one go-live start (TaskRunnable) runs with: the screen, its interaction settings whose
 * writes the start waits for, the live-script context, the room link and the platform preset
 * (RequestBuilder liveOptions and channelsAccount).
 */
public final class GoLiveStartArgs {
    public final BroadcastConfigActivity activity;
    public final InteractionSession interactionSession;
    public final TrialListenContext trialContext;
    public final String videoId;
    public final RequestBuilder preset;

    public GoLiveStartArgs(BroadcastConfigActivity activity, InteractionSession interactionSession,
            TrialListenContext trialContext, String videoId, RequestBuilder preset) {
        this.activity = activity;
        this.interactionSession = interactionSession;
        this.trialContext = trialContext;
        this.videoId = videoId;
        this.preset = preset;
    }
}
