/*
 * Pairs a total with a list made by ListUtils.copyOf from the given items. The total is stored as
 * passed, not taken from the list's size.
 */
package app.live;

import java.util.ArrayList;
import java.util.List;

public final class ListSnapshot {
    public final List items;
    public final long total;

    public ListSnapshot(long total, ArrayList items) {
        this.items = ListUtils.copyOf(items);
        this.total = total;
    }
}
