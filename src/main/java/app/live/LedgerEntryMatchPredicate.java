package app.live;

import java.util.function.Predicate;

/**
 * Matches a ledger entry by its receipt id and play id.
 */
public final class LedgerEntryMatchPredicate implements Predicate {
    public final ServiceError query;

    public LedgerEntryMatchPredicate(ServiceError item) {
        this.query = item;
    }

    @Override
    public final boolean test(Object object) {
        // Any other object type throws ClassCastException. Both ids must be exactly equal, with no
        // trimming.
        PlaybackRecord item = (PlaybackRecord) object;
        return item.receiptId.equals(query.requestId)
                && item.playId.equals(query.detail);
    }
}
