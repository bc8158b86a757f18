/*
 * Pairs a name with a raw List; the references are final, the list's contents are not.
 */
package app.live;

import java.util.List;

public final class NamedItems {
    public final String name;
    public final List items;

    public NamedItems(String name, List items) {
        this.name = name;
        this.items = items;
    }
}
