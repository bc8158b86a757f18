package app.live;

import java.util.LinkedHashMap;

/**
 * Reply records by reply key, so one event is answered at most once. Callers lock the ledger
 * around a load and save.
 */
public final class ReplyLedger {
    /** The most reply keys the ledger holds. */
    public static final int CAPACITY = 256;

    public LinkedHashMap records = new LinkedHashMap();
    /** Items turned away because the ledger was full. */
    public int overflowCount;

    public LinkedHashMap load() {
        return new LinkedHashMap(records);
    }

    public void save(LinkedHashMap records) {
        this.records = new LinkedHashMap(records);
    }

    public static boolean hasCapacity(LinkedHashMap records) {
        return records.size() < CAPACITY;
    }

    public void recordOverflow(LinkedHashMap records, QueueItem item) {
        overflowCount++;
    }
}
