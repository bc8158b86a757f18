/*
 * Bundles the list returned by ListUtils.copyOf for the given list with two UsageLimit values, all
 * kept in final fields.
 */
package app.live;

import java.util.ArrayList;
import java.util.List;

public final class SlotPair {
    public final List items;
    public final UsageLimit first;
    public final UsageLimit second;

    public SlotPair(ArrayList list, UsageLimit slot1, UsageLimit slot2) {
        this.items = ListUtils.copyOf(list);
        this.first = slot1;
        this.second = slot2;
    }
}
