package app.live;

import java.util.ArrayList;

/**
 * What the queue step of ViewUtils.enqueue did: the item to play next (or null), the queue size
 * after the step, the code (1 queued, 2 seen before, 3 expired or stale, 4 filtered, 5 full, 6
 * paused, 7 no message id), the item moved back to pending, and every item dropped on the way.
 */
public final class EnqueueResult {
    public final QueueItem next;
    public final int size;
    public final int code;
    public final QueueItem promoted;
    public final ArrayList dropped;

    public EnqueueResult(QueueItem next, int size, int code, QueueItem promoted, ArrayList dropped) {
        this.next = next;
        this.size = size;
        this.code = code;
        this.promoted = promoted;
        this.dropped = dropped;
    }
}
