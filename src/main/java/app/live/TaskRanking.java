package app.live;

/**
 * The time rank that TaskOrderComparator sorts by first: 0 for a track that may play now, 1 for a
 * time announcement whose start is still ahead, 2 for one already past its stop.
 */
public final class TaskRanking {

    private TaskRanking() {
    }

    public static int rank(GaplessTrack track, long now) {
        if (track.isPastStop(now)) {
            return 2;
        }
        return track.isAfterStart(now) ? 0 : 1;
    }
}
