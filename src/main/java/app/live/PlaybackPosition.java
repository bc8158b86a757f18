package app.live;

/**
 * Where playback stood: the run, the slot, the item and its index in the run, the offset into it
 * and the session epoch.
 */
public final class PlaybackPosition {
    public final String runId;
    public final String slotId;
    public final String itemId;
    public final int itemIndex;
    public final long offsetMs;
    public final long epoch;

    public PlaybackPosition(String runId, String slotId, String itemId, int itemIndex, long offsetMs, long epoch) {
        this.runId = runId;
        this.slotId = slotId;
        this.itemId = itemId;
        this.itemIndex = itemIndex;
        this.offsetMs = offsetMs;
        this.epoch = epoch;
    }
}
