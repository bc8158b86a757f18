/*
 * Holds one read-only snapshot of a chat entry in public final fields. The constructor turns each
 * null string into "", clamps the delay so it is never negative, and stores the items list through
 * ListUtils.copyOf. isAcceptable and indexOfItem both cast every element they read to
 * LinkImportOptions, so the items list is expected to hold only that type.
 */
package app.live;

import java.util.ArrayList;
import java.util.List;

public final class ChatSnapshot {

    public final String id;
    public final String label;
    public final boolean enabled;
    public final boolean visible;
    public final String subtitle;
    public final List items;
    public final String summary;
    public final String detail;
    public final boolean pinned;
    public final boolean locked;
    public final boolean archived;
    public final boolean muted;
    public final long createdAt;
    public final long updatedAt;
    public final long sizeBytes;
    public final long elapsedMillis;
    public final long delayMillis;
    public final long timestamp;
    public final String title;
    public final boolean flagOne;
    public final boolean flagTwo;

    public ChatSnapshot(String id, String label, boolean enabled, boolean visible, String subtitle, ArrayList items,
            String summary, String detail, boolean pinned, boolean locked, boolean archived,
            boolean muted, long createdAt, long updatedAt, long sizeBytes, long elapsedMillis,
            long delayMillis, long timestamp, String title, boolean flagOne, boolean flagTwo) {
        // A negative delay is stored as 0, so -50 becomes 0 and 120 stays 120. No other long field
        // is clamped.
        this.delayMillis = Math.max(0L, delayMillis);
        this.timestamp = timestamp;
        this.title = title == null ? "" : title;
        this.flagOne = flagOne;
        this.flagTwo = flagTwo;
        this.id = id == null ? "" : id;
        this.label = label == null ? "" : label;
        this.enabled = enabled;
        this.visible = visible;
        this.subtitle = subtitle == null ? "" : subtitle;
        // The stored list comes from ListUtils.copyOf, and both methods below read it through this
        // field.
        this.items = ListUtils.copyOf(items);
        this.summary = summary == null ? "" : summary;
        this.detail = detail == null ? "" : detail;
        this.pinned = pinned;
        this.locked = locked;
        this.archived = archived;
        this.muted = muted;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.sizeBytes = sizeBytes;
        this.elapsedMillis = elapsedMillis;
    }

    /**
     * Returns true only when options is the very same instance as the first item (identity, not
     * equals) and its enabled flag is false. The snapshot must also have an empty id or an elapsed
     * time of at most 2000 ms. Example: id "a" with elapsedMillis 2500 gives false, and the same
     * values with an empty id give true.
     */
    public final boolean isAcceptable(LinkImportOptions options) {
        // An empty list yields null here, which makes the next check return false.
        LinkImportOptions first = items.isEmpty() ? null : (LinkImportOptions)items.get(0);
        if (options == null || first == null || first != options || options.enabled) {
            return false;
        }
        if (!id.isEmpty() && elapsedMillis >= 0L && elapsedMillis > 2000L) {
            return false;
        }
        return true;
    }

    /**
     * Scans the items in order and returns the index of the first one whose text equals the
     * argument exactly, so with duplicates the earliest wins. A null or empty argument returns -1
     * without scanning.
     */
    public final int indexOfItem(String text) {
        if (text == null || text.isEmpty()) {
            return -1;
        }
        for (int i = 0; i < items.size(); i++) {
            if (((LinkImportOptions)items.get(i)).text.equals(text)) {
                return i;
            }
        }
        return -1;
    }
}
