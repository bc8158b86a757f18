/*
 * Loads the ignored accounts through the LiveSessionClient, using the IgnoreListActivity's
 * backendUrl and merchantId as they are at load time.
 */
package app.live;

import com.obtaza.ailive.IgnoreListActivity;

public final class IgnoreListLoader implements ResultLoader {
    public final IgnoreListActivity activity;

    public IgnoreListLoader(IgnoreListActivity activity) {
        this.activity = activity;
    }

    @Override
    public Object load(LiveSessionClient client) throws ServiceException {
        IgnoreListActivity this$0 = activity;
        return client.loadIgnoredAccounts(this$0.backendUrl, this$0.merchantId);
    }
}
