package app.live;

/** One audio item the service plays with its own MediaPlayer: track id, session key, play id and slot. */
public final class AudioTrackInfo {
    public final int id;
    public final String sessionKey;
    public final String playId;
    public final LiveSlot2 slot;

    public AudioTrackInfo(int id, String sessionKey, String playId, LiveSlot2 slot) {
        this.id = id;
        this.sessionKey = sessionKey == null ? "" : sessionKey;
        this.playId = playId == null ? "" : playId;
        this.slot = slot;
    }
}
