/*
 * Value key made of a sequence number and a timestamp. Two keys are equal only when both parts
 * match, and equal keys get the same hash.
 */
package app.live;

public final class TimedKey {
    public final long timestamp;
    public final int sequence;

    public TimedKey(int sequence, long timestamp) {
        this.timestamp = timestamp;
        this.sequence = sequence;
    }

    public boolean equals(Object object) {
        if (!(object instanceof TimedKey)) {
            return false;
        } else {
            TimedKey dedup = (TimedKey) object;
            return this.timestamp == dedup.timestamp && this.sequence == dedup.sequence;
        }
    }

    public int hashCode() {
        // Example: timestamp 1000 and sequence 2 give 31002. The long result is cut to an int, so
        // large timestamps wrap around.
        return (int) (this.timestamp * 31L + (long) this.sequence);
    }
}
