/*
 * Orders tracks first by rank at a fixed time, then puts interactive tracks ahead, then tracks
 * with sendNotice set ahead, and after that falls back to the tie-breaker, startOffset and finally
 * token.
 */
package app.live;

import java.util.Comparator;

public final class TaskOrderComparator implements Comparator<GaplessTrack> {

    public final long now;
    public final QueueRanker tieBreaker;

    public TaskOrderComparator(long now, QueueRanker tieBreaker) {
        this.now = now;
        this.tieBreaker = tieBreaker;
    }

    @Override
    public final int compare(final GaplessTrack first, final GaplessTrack second) {
        final int rank = TaskRanking.rank(first, this.now);
        final int rank2 = TaskRanking.rank(second, this.now);
        // A lower rank sorts first, so rank 0 comes before rank 2.
        if (rank != rank2) {
            return Integer.compare(rank, rank2);
        }
        if (first.isInteractive() != second.isInteractive()) {
            // A non-interactive first goes after; if first is the interactive one, the shared
            // return -1 below puts it ahead.
            if (!first.isInteractive()) {
                return 1;
            }
        } else {
            if (first.sendNotice == second.sendNotice) {
                final int compare = this.tieBreaker.compareByKey(first, second);
                if (compare != 0) {
                    return compare;
                }
                final int compare2 = Long.compare(first.startOffset, second.startOffset);
                if (compare2 != 0) {
                    return compare2;
                }
                // Token is the last key; tracks that also share a token compare as equal.
                return first.token.compareTo(second.token);
            }
            if (!first.sendNotice) {
                return 1;
            }
        }
        return -1;
    }
}
