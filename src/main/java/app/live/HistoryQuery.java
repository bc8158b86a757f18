package app.live;

/**
 * The query a page of live-session history was loaded with: the range ("today", "7d", "month" or
 * "all") and the cursor it continued from, null for the first page.
 */
public final class HistoryQuery {
    public final String range;
    public final String cursor;

    public HistoryQuery(String range, String cursor) {
        this.range = range;
        this.cursor = cursor;
    }
}
