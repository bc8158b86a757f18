package app.live;

/**
 * The live statistics summary for one range. interactionCount may be null.
 */
public final class AccessRecord {
    public final String range;
    public final String timezone;
    public final long durationSeconds;
    public final long openSeconds;
    public final int sessionCount;
    public final Integer interactionCount;

    public AccessRecord(String range, String timezone, long durationSeconds, long openSeconds, int sessionCount, Integer interactionCount) {
        this.range = range;
        this.timezone = timezone;
        this.durationSeconds = durationSeconds;
        // Any negative open time is stored as -1, so -5 becomes -1, while 0 is kept.
        this.openSeconds = openSeconds >= 0 ? openSeconds : -1L;
        this.sessionCount = sessionCount;
        this.interactionCount = interactionCount;
    }
}
