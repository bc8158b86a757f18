/*
 * Holds a read-only snapshot of a list. The given list is copied before it is wrapped, so later
 * changes to the caller's list don't show through and the stored list cannot be changed. Each
 * constructor stores a copy of its last list argument.
 */
package app.live;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ReadOnlyList {
    public ReadOnlyList(long j, ArrayList arrayList) {
        Math.max(0L, j);
        this.items = Collections.unmodifiableList(new ArrayList(arrayList));
    }

    public final List items;

    public ReadOnlyList(ArrayList arrayList, ArrayList arrayList2) {
        Collections.unmodifiableList(new ArrayList(arrayList));
        this.items = Collections.unmodifiableList(new ArrayList(arrayList2));
    }
}
