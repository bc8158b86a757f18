/*
 * Groups a report's id, name, link, description, item list and duration in public final fields,
 * each set once by the constructor.
 */
package app.live;

import java.util.ArrayList;
import java.util.List;

public final class ReportBundle { public final String id; public final String name; public final String url; public final String description; public final List items; public final long durationSeconds;
    /**
     * Items pass through ListUtils.copyOf. A negative duration is stored as 0.
     */
    public ReportBundle(String id, String name, String url, String description, ArrayList items, long durationSeconds) {
        this.id = id;
        this.name = name;
        this.url = url;
        this.description = description;
        this.items = ListUtils.copyOf(items);
        this.durationSeconds = Math.max(0, durationSeconds);
    }
}
