package app.live;

import com.obtaza.ailive.BroadcastConfigActivity;

import okhttp3.OkHttpClient;

/**
 * The room link check before a start (TaskRunnable2 kind 13): resolves the room of the link on the
 * backend within the given time limit and hands on its link verdict.
 */
public final class ScriptChecker {
    public final BroadcastConfigActivity activity;
    public final String merchantId;

    public ScriptChecker(BroadcastConfigActivity activity, String merchantId) {
        this.activity = activity;
        this.merchantId = merchantId;
    }

    /** The room's webRid, its owner and the backend's verdict on the link; a RoomException says why there is none. */
    public NamedPayload resolveRoom(OkHttpClient client, String baseUrl, String link, long timeoutMillis) throws RoomException {
        try {
            ResolvedRoom room = new LiveSessionClient(activity, client, null, activity.authToken)
                    .resolveRoom(baseUrl, merchantId, link, timeoutMillis);
            return new NamedPayload(room.webRid, room.ownerNickname, room.details.linkCheck);
        } catch (ServiceException e) {
            throw new RoomException(e.detail == null || e.detail.isEmpty() ? e.getMessage() : e.detail);
        }
    }
}
