/*
 * Pairs a name with a list; both fields are final, and the list is kept as passed rather than
 * copied.
 */
package app.live;

import java.util.List;

public final class NamedList {
    public final String name;
    public final List items;

    public NamedList(final String name, final List items) {
        this.name = name;
        this.items = items;
    }
}
