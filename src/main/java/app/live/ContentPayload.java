/*
 * Holds a named content item: name and id as given, summary with null turned into an empty string,
 * and items copied through ListUtils.copyOf.
 */
package app.live;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ContentPayload {
    public final String name;
    public final String id;
    public final String summary;
    public final List items;

    public ContentPayload(String name, String id, String summary,
            ArrayList items, ArrayList extras) {
        this.name = name;
        this.id = id;
        this.summary = summary == null ? "" : summary;
        this.items = ListUtils.copyOf(items);
        Collections.unmodifiableList(new ArrayList(extras));
    }
}
