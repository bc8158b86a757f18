/*
 * Pairs a boolean flag with a copy of a list made by ListUtils.copyOf; the two constructors differ
 * only in argument order.
 */
package app.live;

import java.util.ArrayList;
import java.util.List;

public final class FlaggedList {
    public final boolean flag;
    public final List items;

    public FlaggedList(boolean flag, List list) {
        this.flag = flag;
        this.items = ListUtils.copyOf(list);
    }

    public FlaggedList(ArrayList list, boolean flag) {
        this.items = ListUtils.copyOf(list);
        this.flag = flag;
    }
}
