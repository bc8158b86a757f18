/*
 * Immutable bundle of four display flags and an item list; EMPTY has every flag false and no
 * items.
 */
package app.live;

import java.util.Collections;
import java.util.List;

public final class FlagSet2 {
    public static final FlagSet2 EMPTY =
            new FlagSet2(false, false, false, false, Collections.EMPTY_LIST);
    public final boolean showBadge;
    public final boolean showTitle;
    public final boolean showCount;
    public final boolean showAvatar;
    public final List items;

    public FlagSet2(boolean showBadge, boolean showTitle, boolean showCount, boolean showAvatar, List items) {
        this.showBadge = showBadge;
        this.showTitle = showTitle;
        this.showCount = showCount;
        this.showAvatar = showAvatar;
        // The list is an unmodifiable view, not a copy, so later changes made through the caller's
        // reference still show here; a null list throws NullPointerException.
        this.items = Collections.unmodifiableList(items);
    }
}
