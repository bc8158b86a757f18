package app.common;

import app.live.ApiException4;
import app.live.Cancellable;
import app.live.DistributorApi;
import app.live.ErrorCallback;
import app.live.ItemListHolder;
import app.live.RequestExecutor;

/**
 * The app's small callbacks that capture nothing; kind selects which one this is. Kinds 21 to 23
 * pick the key of a synced row and are read by ActivityHelper.syncChildren.
 */
public final class ItemFactory implements RequestExecutor, ErrorCallback, Cancellable {
    public final int kind;

    public ItemFactory(int kind) {
        this.kind = kind;
    }

    /**
     * Kind 14 loads the first page of the live and of the ended sessions; kinds 8, 9 and 12 load
     * the distributor overview.
     */
    @Override
    public Object execute(DistributorApi api, String backendUrl, String token) throws ApiException4 {
        switch (kind) {
            case 14:
                return new ItemListHolder[] {
                        api.fetchLiveSessions(backendUrl, token, "live", null),
                        api.fetchLiveSessions(backendUrl, token, "ended", null)};
            default:
                return api.fetchOverview(backendUrl, token);
        }
    }

    /** Kinds 10, 11 and 13: a failed background load is dropped. */
    @Override
    public void onError(ApiException4 error, String message) {
    }

    /** Kind 17: nothing was scheduled, so there is nothing to cancel. */
    @Override
    public void cancel() {
    }

    /** Kind 18: wall-clock time in milliseconds. */
    public long now() {
        return System.currentTimeMillis();
    }
}
