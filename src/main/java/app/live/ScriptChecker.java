package app.live;

import com.obtaza.ailive.BroadcastConfigActivity;

/**
 * Checks the room link typed on the go-live screen (BroadcastConfigTask2 kind 2) by resolving its
 * room on the backend, within the given time limit.
 */
public final class ScriptChecker {
    public final BroadcastConfigActivity activity;
    public final LiveSessionClient client;
    public final long timeoutMillis;
    public final String baseUrl;
    public final String merchantId;

    public ScriptChecker(BroadcastConfigActivity activity, LiveSessionClient client, long timeoutMillis, String baseUrl,
            String merchantId) {
        this.activity = activity;
        this.client = client;
        this.timeoutMillis = timeoutMillis;
        this.baseUrl = baseUrl;
        this.merchantId = merchantId;
    }

    /** The room of the link; a ServiceException says why there is none. */
    public ResolvedRoom check(String link) throws ServiceException {
        return client.resolveRoom(baseUrl, merchantId, link, timeoutMillis);
    }
}
