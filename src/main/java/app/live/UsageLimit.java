/*
 * Seat count and live-second allowance, read from JSON with each missing key defaulting to 0.
 */
package app.live;

import org.json.JSONObject;

public final class UsageLimit {
    public long seats;
    public long liveSeconds;

    public UsageLimit() {
    }

    public UsageLimit(long seats, long liveSeconds) {
        this.seats = seats;
        this.liveSeconds = liveSeconds;
    }

    public static UsageLimit fromJson(JSONObject json) {
        // A null object returns null, not an empty limit.
        if (json == null) return null;
        return new UsageLimit(
                json.optLong("seats", 0),
                json.optLong("liveSeconds", 0)
        );
    }

    /**
     * Setting liveSeconds to zero makes hasLiveSeconds return false.
     */
    public synchronized void clearLiveSeconds() {
        this.liveSeconds = 0;
    }

    public synchronized boolean hasLiveSeconds() {
        // Any non-zero value, including a negative one, counts as having live seconds.
        return this.liveSeconds != 0;
    }
}
