/*
 * Mutable settings for one session. The copy constructor duplicates each of the 19 fields; draft
 * is copied as a reference, so both objects share the same LiveSlot.
 */
package app.live;

public final class SessionState2 {

    public boolean enabled;
    public int speed;
    public int selectedIndex;
    public int volume;
    public int pitch;
    public int rate;
    public int mode;
    public int duration;
    public String title;
    public int voiceIndex;
    public String voiceId;
    public int styleIndex;
    public String styleId;
    public int minGap;
    public int maxGap;
    public boolean loop;
    public boolean shuffle;
    public LiveSlot draft;
    public boolean modified;

    /**
     * Fields are copied in a different order from their declarations, but none is skipped.
     */
    public SessionState2(SessionState2 source) {
        super();
        this.mode = source.mode;
        this.enabled = source.enabled;
        this.duration = source.duration;
        this.title = source.title;
        this.speed = source.speed;
        this.voiceIndex = source.voiceIndex;
        this.selectedIndex = source.selectedIndex;
        this.voiceId = source.voiceId;
        this.styleIndex = source.styleIndex;
        this.styleId = source.styleId;
        this.minGap = source.minGap;
        this.maxGap = source.maxGap;
        this.volume = source.volume;
        this.pitch = source.pitch;
        this.rate = source.rate;
        this.loop = source.loop;
        this.shuffle = source.shuffle;
        this.draft = source.draft;
        this.modified = source.modified;
    }

    /**
     * Defaults: enabled is true; speed, volume, pitch and rate are 1; selectedIndex is -1. Every
     * other field keeps the Java default of 0, false or null.
     */
    public SessionState2() {
        super();
        this.enabled = true;
        this.speed = 1;
        this.selectedIndex = -1;
        this.volume = 1;
        this.pitch = 1;
        this.rate = 1;
    }
}
