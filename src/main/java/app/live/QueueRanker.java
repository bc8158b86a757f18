package app.live;

import java.util.HashMap;
import java.util.List;

/**
 * Orders the gapless queue: higher priority first, then the order in which each priority key was
 * first seen in the current scope. A new scope starts the order again from the items it keeps.
 */
public final class QueueRanker {
    public final HashMap<String, Long> arrival = new HashMap<>();
    public long nextRank;
    public String scope = "";

    public QueueRanker(long firstRank) {
        this.nextRank = firstRank;
    }

    public final synchronized long observe(String key) {
        String clean = key == null ? "" : key;
        Long rank = arrival.get(clean);
        if (rank == null) {
            rank = nextRank++;
            arrival.put(clean, rank);
        }
        return rank;
    }

    public final int compareByKey(GaplessTrack left, GaplessTrack right) {
        int byPriority = Integer.compare(right.slot, left.slot);
        return byPriority != 0 ? byPriority : Long.compare(observe(left.priorityKey), observe(right.priorityKey));
    }

    public final synchronized void resetScope(List items, String newScope) {
        arrival.clear();
        scope = newScope;
        for (Object item : items) {
            observe(((GaplessTrack) item).priorityKey);
        }
    }
}
