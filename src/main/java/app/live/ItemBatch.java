/*
 * Holds one page of listed items with its continuation cursor and a flag saying whether more pages
 * follow.
 */
package app.live;

import java.util.ArrayList;
import java.util.List;

public final class ItemBatch {
    public final ChannelInfo2 page;
    public final boolean hasMore;
    public final List items;
    public final String cursor;

    public ItemBatch(ChannelInfo2 page, boolean hasMore, ArrayList items, String cursor) {
        this.page = page;
        this.hasMore = hasMore;
        // The item list comes from ListUtils.copyOf, so the batch does not share the caller's
        // ArrayList.
        this.items = ListUtils.copyOf(items);
        this.cursor = cursor;
    }
}
