package app.live;

/**
 * Whether a session history page has items and whether its newest session has ended, with the
 * query that loaded it.
 */
public final class SessionListState {
    public final boolean hasItems;
    public final boolean firstEnded;
    public final HistoryQuery query;

    public SessionListState(boolean hasItems, boolean firstEnded, HistoryQuery query) {
        this.hasItems = hasItems;
        this.firstEnded = firstEnded;
        this.query = query;
    }
}
