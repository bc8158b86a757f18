package app.live;

/**
 * The go-live choices of a running session that a restart needs to resume it: expected hours,
 * live room URL, broadcast mode, voice rotation, WeChat Channels finder name and the slot.
 */
public final class RecoveryOptions {
    public final int expectedHours;
    public final String liveUrl;
    public final String broadcastMode;
    public final String voiceRotationPolicy;
    public final String finderUsername;
    public final String slotId;
    public final String slotTitle;

    public RecoveryOptions(int expectedHours, String liveUrl, String broadcastMode, String voiceRotationPolicy,
                           String finderUsername, String slotId, String slotTitle) {
        this.expectedHours = expectedHours;
        this.liveUrl = liveUrl == null ? "" : liveUrl;
        this.broadcastMode = broadcastMode == null ? "" : broadcastMode;
        this.voiceRotationPolicy = voiceRotationPolicy == null ? "" : voiceRotationPolicy;
        this.finderUsername = finderUsername == null ? "" : finderUsername;
        this.slotId = slotId == null ? "" : slotId;
        this.slotTitle = slotTitle == null ? "" : slotTitle;
    }
}
