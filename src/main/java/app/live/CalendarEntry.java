package app.live;

import java.util.ArrayList;

/**
 * One day group of the stats report's session list (see CalendarFactory.createEntry): kind 1 is
 * today, 2 yesterday, 3 another day and 4 a session without a readable day.
 */
public final class CalendarEntry {
    public final String id;
    public final int kind;
    public final int month;
    public final int day;
    public final long timestamp;
    public final ArrayList items;

    public CalendarEntry(String key, int kind, int month, int day, long totalSeconds, ArrayList items) {
        this.id = key;
        this.kind = kind;
        this.month = month;
        this.day = day;
        this.timestamp = totalSeconds;
        this.items = items;
    }
}
