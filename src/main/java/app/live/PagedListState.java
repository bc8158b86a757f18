/*
 * Immutable state of a paged list, normalizing its inputs in the constructor. The page size, item
 * list and label get defaults. The two trial flags are taken from the subscription status once and
 * not read from it again.
 */
package app.live;

import java.util.Collections;
import java.util.List;

public final class PagedListState {
    public final int pageSize;
    public final boolean loaded;
    public final boolean refreshing;
    public final List items;
    public final boolean hasMore;
    public final long cursor;
    public final boolean trialActive;
    public final boolean trialExpired;
    public final boolean pinned;
    public final boolean muted;
    public final String label;

    public PagedListState(int pageSize, boolean loaded, boolean refreshing, List items, boolean hasMore, long cursor, SubscriptionStatus status, boolean pinned, boolean muted, String label) {
        // Only zero is replaced, by 10; a negative size is kept as given.
        this.pageSize = pageSize == 0 ? 10 : pageSize;
        this.loaded = loaded;
        this.refreshing = refreshing;
        // A null list becomes an empty list, so readers never need a null check.
        this.items = items == null ? Collections.emptyList() : items;
        this.hasMore = hasMore;
        this.cursor = cursor;
        // trialActive comes from isExpired and trialExpired from isNotActivated. Both are false
        // when status is null.
        this.trialActive = status != null && status.isExpired();
        this.trialExpired = status != null && status.isNotActivated();
        this.pinned = pinned;
        this.muted = muted;
        // The label is trimmed and a blank result becomes null. Example: "  promo " stores
        // "promo", and "   " stores null.
        String value = label == null ? "" : label.trim();
        this.label = value.isEmpty() ? null : value;
    }
}
