package app.live;

import org.json.JSONException;
import org.json.JSONObject;

/** Builds the live-session requests of the go-live flow. */
public final class LiveScriptHelper {
    private LiveScriptHelper() {
    }

    /**
     * The body of POST api/sessions: the product, its promotion, the run it goes live with (as
     * TaskRunnable passes it), the platform and, on WeChat Channels, the account that goes live.
     */
    public static JSONObject buildSharePayload(String product, String promotion, String runId, Platform platform,
                                               ChannelsAccount account) throws JSONException {
        // WeChat Channels goes live by its account, with no room link as the product.
        String name = product == null ? "" : product.trim();
        JSONObject body = new JSONObject()
                .put("productName", name)
                .put("promotion", promotion == null ? "" : promotion.trim())
                .put("runId", runId == null ? "" : runId.trim())
                .put("platform", (platform == null ? Platform.DOUYIN : platform).code);
        if (platform == Platform.WECHAT_CHANNELS && account != null) {
            body.put("channelsAccount", new JSONObject().put("finderUsername", account.accountId)
                    .put("nickname", account.finderId));
        }
        return body;
    }
}
