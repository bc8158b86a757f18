/*
 * Pairs a list built by ListUtils.copyOf from the given chain with a stage string kept as given.
 */
package app.live;

import java.util.ArrayList;
import java.util.List;

public final class ItemListHolder {
    public final List items;
    public final String stage;

    public ItemListHolder(ArrayList chain, String stage) {
        items = ListUtils.copyOf(chain);
        this.stage = stage;
    }

}
