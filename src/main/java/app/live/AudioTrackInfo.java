package app.live;

/**
 * One audio item the service plays with its own MediaPlayer: track and queue ids, session key,
 * play id, its audio item as the own queue holds it (slot) and as it is downloaded (media: the URL
 * resolved on the backend's origin, null when it points elsewhere) and the assistant_audio frame it
 * came from (for its playback receipts).
 */
public final class AudioTrackInfo {
    public final int id;
    public final int queueId;
    public final String sessionKey;
    public final String playId;
    public final LiveSlot2 media;
    public final LiveSlot2 slot;
    public final long expiresAtMillis;
    public AssistantAudioPayload event;

    public AudioTrackInfo(int id, int queueId, String sessionKey, String playId, LiveSlot2 media, LiveSlot2 slot, long expiresAtMillis) {
        this.id = id;
        this.queueId = queueId;
        this.sessionKey = sessionKey == null ? "" : sessionKey;
        this.playId = playId == null ? "" : playId;
        this.media = media;
        this.slot = slot;
        this.expiresAtMillis = expiresAtMillis;
    }

    public boolean isExpired(long nowMillis) {
        return expiresAtMillis > 0L && nowMillis >= expiresAtMillis;
    }
}
