/*
 * Starts the assistant foreground service for a live session. start packs the backend URL, live
 * URL, platform, channel account, run id and slot settings into a START intent, adds pre-created
 * session data when there is any, and hands the intent to the activity's startForegroundService.
 */
package app.live;

import android.content.Intent;

import com.obtaza.ailive.AssistantForegroundService;
import com.obtaza.ailive.BroadcastConfigActivity;

public final class LiveServiceLauncher {
    public final BroadcastConfigActivity activity;
    public final ChannelsAccount channel;
    public final String liveUrl;
    public final Platform platform;
    public final String runId;
    public final LiveResult session;
    /**
     * Must be non-null when start runs, because every slot extra is read from it.
     */
    public final TrialListenContext slotConfig;

    public LiveServiceLauncher(BroadcastConfigActivity activity, String liveUrl, String runId,
            TrialListenContext slotConfig, LiveResult session, Platform platform, ChannelsAccount channel) {
        this.activity = activity;
        this.liveUrl = liveUrl;
        this.runId = runId;
        this.slotConfig = slotConfig;
        this.session = session;
        this.platform = platform;
        this.channel = channel;
    }

    public final void start() {
        BroadcastConfigActivity activity = this.activity;
        // channels_nickname carries the channel's finderId and channels_finder_username carries
        // its accountId; with no channel, both are empty strings. overlay_granted is always sent
        // as true.
        Intent putExtra = new Intent(activity, AssistantForegroundService.class)
                .setAction("com.obtaza.ailive.action.START")
                .putExtra("backend_url", activity.backendUrl).putExtra("live_url", this.liveUrl)
                .putExtra("overlay_granted", true)
                .putExtra("live_platform", this.platform.code)
                .putExtra("channels_nickname", this.channel == null ? "" : this.channel.finderId)
                .putExtra("channels_finder_username", this.channel == null ? "" : this.channel.accountId)
                .putExtra("live_script_run_id", this.runId)
                .putExtra("live_slot_id", this.slotConfig.liveSlotId)
                .putExtra("performance_mode", this.slotConfig.performanceMode)
                .putExtra("host_voice_profile_version_id", this.slotConfig.hostVoiceProfileVersionId)
                .putExtra("secondary_voice_profile_version_id", this.slotConfig.secondaryVoiceProfileVersionId)
                .putExtra("tts_model_version", this.slotConfig.ttsModelVersion);
        LiveResult liveResult = this.session;
        // A session counts as pre-created only when it exists and its sessionId is not blank, so
        // an id of "  " sends no precreated_* extras; a null sessionId would throw here.
        if (!(liveResult == null || liveResult.sessionId.trim().isEmpty())) {
            putExtra.putExtra("precreated_session_id", liveResult.sessionId);
            putExtra.putExtra("precreated_run_id", liveResult.runId);
            putExtra.putExtra("precreated_session_epoch", liveResult.sessionEpoch);
            putExtra.putExtra("precreated_subscriber_epoch", liveResult.subscriberEpoch);
        }

        // live_slot_title is the last extra added before the service is started through the
        // activity.
        activity.startForegroundService(putExtra.putExtra("live_slot_title", activity.liveSlotTitle));
    }
}
