/*
 * Immutable pair of an enabled flag and a list of items; the constructor copies the list, so later
 * changes to the caller's list do not show.
 */
package app.live;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ResultList {
    /**
     * Shared disabled instance with no items.
     */
    public static final ResultList EMPTY = new ResultList(false, Collections.emptyList());

    public final boolean enabled;
    public final List items;

    public ResultList(boolean enabled, List items) {
        this.enabled = enabled;
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
    }
}
