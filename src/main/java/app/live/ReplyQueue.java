package app.live;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The reply queue that ViewUtils.enqueue fills: queued items, the one playing (current), one
 * held back (pending), items deferred until the next normal item, the message ids already seen
 * and the room's filter settings.
 */
public final class ReplyQueue {
    public final LinkedHashMap seen = new LinkedHashMap();
    public final ArrayList items = new ArrayList();
    public final ArrayList deferred = new ArrayList();
    public QueueItem current;
    public QueueItem pending;
    public boolean paused;
    public boolean filterEnabled;
    public List<String> filterWords;
    public List<String> filterUsers;
    public int filterLevel;
    public int filterMode;

    public EnqueueResult reject(int code) {
        return new EnqueueResult(null, items.size(), code, null, new ArrayList());
    }

    /**
     * Removes the queued items that expired by now and returns them.
     */
    public ArrayList expire(long now) {
        ArrayList expired = new ArrayList();
        for (Iterator iterator = items.iterator(); iterator.hasNext(); ) {
            QueueItem item = (QueueItem) iterator.next();
            if (item.isExpired(now) || item.isStale(now)) {
                iterator.remove();
                expired.add(item);
            }
        }
        return expired;
    }

    public ArrayList takeDeferred() {
        ArrayList taken = new ArrayList(deferred);
        deferred.clear();
        return taken;
    }

    /**
     * Moves the head of the queue to current when nothing is playing and returns it; null while an
     * item plays, the queue is paused or empty. Expired heads are dropped on the way.
     */
    public QueueItem next(long now, ArrayList dropped) {
        if (current != null || paused) {
            return null;
        }
        while (!items.isEmpty()) {
            QueueItem head = (QueueItem) items.remove(0);
            if (head.isExpired(now) || head.isStale(now)) {
                dropped.add(head);
                continue;
            }
            current = head;
            return head;
        }
        return null;
    }
}
