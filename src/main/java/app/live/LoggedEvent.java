package app.live;

import java.util.Map;

/**
 * One diagnostic event kept by EventLog: its running id, when it happened, its name and tag, and
 * its numeric attributes.
 */
public final class LoggedEvent {
    public final long id;
    public final long timestampMs;
    public final String name;
    public final String tag;
    public final Map<String, Object> attributes;

    public LoggedEvent(long id, long timestampMs, String name, String tag, Map<String, Object> attributes) {
        this.id = id;
        this.timestampMs = timestampMs;
        this.name = name;
        this.tag = tag;
        this.attributes = attributes;
    }
}
