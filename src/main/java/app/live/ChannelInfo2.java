package app.live;

/**
 * Two small records under one name: a broadcast transcript's session (time, status, slot title,
 * and whether the script changed since, shown as the co-host badge), and the backend's health
 * (ready, profile, TTS and Douyin states) that LiveSessionClient.parseHealth reads.
 */
public final class ChannelInfo2 {
    public final String time;
    public final String status;
    public final String title;
    public final boolean cohostMode;
    public final boolean ready;
    public final String profile;
    public final String ttsStatus;
    public final String douyinStatus;

    public ChannelInfo2(String time, String status, String title, boolean cohostMode) {
        this.time = time;
        this.status = status;
        this.title = title;
        this.cohostMode = cohostMode;
        this.ready = false;
        this.profile = null;
        this.ttsStatus = null;
        this.douyinStatus = null;
    }

    public ChannelInfo2(boolean ready, String profile, String ttsStatus, String douyinStatus) {
        this.time = null;
        this.status = null;
        this.title = null;
        this.cohostMode = false;
        this.ready = ready;
        this.profile = profile;
        this.ttsStatus = ttsStatus;
        this.douyinStatus = douyinStatus;
    }
}
