package app.live;

import java.util.ArrayList;
import java.util.List;

public final class ListSnapshot {
    public final List items;
    public final long timestamp;

    /**
     * Items go through `ListUtils.copyOf` rather than being kept as passed in.
     */
    public ListSnapshot(long timestamp, ArrayList items) {
        this.items = ListUtils.copyOf(items);
        this.timestamp = timestamp;
    }
}
