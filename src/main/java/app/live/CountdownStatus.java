package app.live;

/**
 * The live-time countdown: status 1 at or above the total, 2 below it, 3 run out, 4 unknown; the
 * total it is measured against and the remaining time as H:MM:SS (empty when unknown).
 */
public final class CountdownStatus {
    public final int status;
    public final long total;
    public final String clock;

    public CountdownStatus(int status, long total, String clock) {
        this.status = status;
        this.total = total;
        this.clock = clock;
    }
}
