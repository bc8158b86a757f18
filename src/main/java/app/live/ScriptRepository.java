package app.live;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for AI-generated scripts: the merchant's AI-script state and the start of a generation,
 * whose script then becomes a pasted-script live slot (ApiClient3.createLiveSlot with aiScriptId). Paths sit under "api/merchants/{m}/ai-script".
 */
public final class ScriptRepository {
    public final ApiClient3 client;

    public ScriptRepository(OkHttpClient http) {
        this.client = new ApiClient3(http);
    }

    public static String scriptUrl(String backendUrl, String merchantId) throws ApiException2 {
        return LiveHelpers.resolveBackendUrl(backendUrl, "api/merchants/" + ApiClient3.pathId(merchantId) + "/ai-script");
    }

    /** The AI-script state: whether it may run, its charge and the current generation. */
    public final Entitlement loadScript(String backendUrl, String merchantId, String token) throws ApiException2 {
        return Entitlement.fromJson(client.request("GET", scriptUrl(backendUrl, merchantId), token, null, null));
    }

    /**
     * Starts a generation from the product prompt, limited to maxSeconds of live duration; startKey
     * keeps a resend from charging twice. The answer names the generation that the screen then polls.
     */
    public final MessageText create(String backendUrl, String merchantId, String token, String prompt,
            long maxSeconds, String startKey) throws ApiException2 {
        try {
            JSONObject data = client.request("POST", scriptUrl(backendUrl, merchantId) + "/runs", token,
                    new JSONObject().put("prompt", prompt).put("maxSeconds", maxSeconds), startKey);
            return new MessageText(data.optString("generationId", ""));
        } catch (JSONException e) {
            throw new ApiException2(0, "INVALID_REQUEST", "请求格式不正确。");
        }
    }
}
