/*
 * Client for a merchant's live-script endpoints over OkHttp. Each call builds its URL with
 * buildMerchantUrl and adds a bearer header through authorizedRequest. It then sends the request
 * through execute, which parses the JSON body and turns network, format or HTTP failures into
 * ApiException6. fetchStartEligibility reads eligibility and reasons, startIntent returns an
 * intent id, and createRun posts the listen context with an intentId such as that one under an
 * idempotency key.
 */
package app.live;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okhttp3.Response;
import okhttp3.OkHttpClient;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MerchantLiveScriptApi {
    public static final MediaType JSON_MEDIA_TYPE =
            MediaType.get("application/json; charset=utf-8");
    /**
     * The first character must be alphanumeric, and the rest may add dot, underscore or hyphen.
     * For example "shop_01" passes, while "-shop" and "a/b" fail, so an id can never add path
     * segments.
     */
    public static final Pattern MERCHANT_ID_PATTERN =
            Pattern.compile("^[A-Za-z0-9][A-Za-z0-9._-]*$");
    public final OkHttpClient client;

    public MerchantLiveScriptApi(OkHttpClient client) {
        if (client == null) {
            throw new IllegalArgumentException("HTTP client is required.");
        }
        this.client = client;
    }

    public static String buildMerchantUrl(String backendUrl, String merchantId) {
        // A null id is treated as empty, and an empty id is rejected with
        // IllegalArgumentException.
        String trimmedMerchantId = merchantId == null ? "" : merchantId.trim();
        if (trimmedMerchantId.isEmpty() ||
                !MERCHANT_ID_PATTERN.matcher(trimmedMerchantId).matches()) {
            throw new IllegalArgumentException(
                    "非法路径参数：merchantId");
        }
        // For example, the merchant id " m1 " is trimmed and resolved to
        // "api/merchants/m1/live-script" against the backend URL.
        return LiveHelpers.resolveBackendUrl(
                backendUrl,
                "api/merchants/" +
                        trimmedMerchantId +
                        "/live-script");
    }

    public static RequestBuilder authorizedRequest(String url, String accessToken)
            throws ApiException6 {
        RequestBuilder builder = new RequestBuilder(6);
        builder.setUrl(url);
        String bearer;
        try {
            bearer = AuthApiClient.toBearer(accessToken);
        } catch (IllegalArgumentException error) {
            throw new ApiException6(
                    401,
                    "TOKEN_INVALID",
                    "登录已失效，请重新登录。");
        }
        builder.addHeader("Authorization", bearer);
        return builder;
    }

    public final FlaggedList fetchStartEligibility(String baseUrl, String merchantId,
            String accessToken, TrialListenContext listenContext) throws ApiException6 {
        StringBuilder url = new StringBuilder(buildMerchantUrl(baseUrl, merchantId));
        url.append("/start-eligibility?performanceMode=")
                .append(urlEncode(listenContext.performanceMode))
                .append("&hostVoiceProfileVersionId=")
                .append(urlEncode(listenContext.hostVoiceProfileVersionId))
                .append("&ttsModelVersion=")
                .append(urlEncode(listenContext.ttsModelVersion));
        // The first three query parameters are always sent, even when empty. These two are added
        // only when non-empty.
        if (!listenContext.secondaryVoiceProfileVersionId.isEmpty()) {
            url.append("&secondaryVoiceProfileVersionId=")
                    .append(urlEncode(listenContext.secondaryVoiceProfileVersionId));
        }
        if (!listenContext.liveSlotId.isEmpty()) {
            url.append("&liveSlotId=")
                    .append(urlEncode(listenContext.liveSlotId));
        }
        RequestBuilder builder = authorizedRequest(url.toString(), accessToken);
        builder.useGet();
        JSONObject response = execute(builder.build());
        List<String> reasons = new ArrayList<String>();
        JSONArray reasonArray = response.optJSONArray("reasons");
        if (reasonArray != null) {
            for (int index = 0; index < reasonArray.length(); index++) {
                // Each reason is trimmed, and blank ones are dropped.
                String reason = reasonArray.optString(index, "").trim();
                if (!reason.isEmpty()) {
                    reasons.add(reason);
                }
            }
        }
        // A missing "eligible" field counts as not eligible.
        boolean eligible = response.optBoolean("eligible", false);
        response.optInt("estimatedMainlineSeconds", 0);
        response.optInt("targetShortfallSeconds", 0);
        return new FlaggedList(
                eligible,
                reasons);
    }

    public final String startIntent(String baseUrl, String merchantId,
            String accessToken, TrialListenContext listenContext) throws ApiException6 {
        RequestBuilder builder = authorizedRequest(
                buildMerchantUrl(baseUrl, merchantId) + "/start-intent",
                accessToken);
        builder.setMethod("POST",
                RequestBody.create(listenContext.toJson().toString(),
                        JSON_MEDIA_TYPE));
        JSONObject response = execute(builder.build());
        String intentId = response.optString("intentId", "").trim();
        // A missing or blank intentId is reported as INVALID_RESPONSE with status 0, even on an
        // HTTP success.
        if (intentId.isEmpty()) {
            throw new ApiException6(0, "INVALID_RESPONSE", "开播 intent 缺失。");
        }
        return intentId;
    }

    public final JSONObject createRun(String baseUrl, String merchantId,
            String accessToken, String requestId, String intentId,
            TrialListenContext listenContext) throws ApiException6 {
        // The body is the listen context's JSON with intentId added.
        JSONObject body = listenContext.toJson();
        putUnchecked(body, "intentId", intentId);
        RequestBuilder builder = authorizedRequest(
                buildMerchantUrl(baseUrl, merchantId) + "/runs",
                accessToken);
        // The key is checked after authorizedRequest, so a bad token is reported before a missing
        // key. The trimmed key is sent as the Idempotency-Key header.
        if (requestId == null || requestId.trim().isEmpty()) {
            throw new IllegalArgumentException("缺少幂等键。");
        }
        builder.addHeader("Idempotency-Key", requestId.trim());
        builder.setMethod("POST",
                RequestBody.create(body.toString(), JSON_MEDIA_TYPE));
        return execute(builder.build());
    }

    public final JSONObject execute(Request request) throws ApiException6 {
        // Try-with-resources closes the response on every path.
        try (Response response = client.newCall(request).execute()) {
            ResponseBody responseBody = response.body();
            // A null or empty body is parsed as an empty object, so an empty error response still
            // reaches parseError and gets its defaults.
            String raw = responseBody == null
                    ? ""
                    : responseBody.string();
            final JSONObject json;
            try {
                json = raw.isEmpty()
                        ? new JSONObject()
                        : new JSONObject(raw);
            } catch (JSONException error) {
                // An unparseable body is reported with the real HTTP status, even when that status
                // is a success.
                throw new ApiException6(
                        response.code(),
                        "INVALID_RESPONSE",
                        "讲品服务响应格式不正确。");
            }
            if (!response.isSuccessful()) {
                throw parseError(response.code(), json);
            }
            return json;
        } catch (IOException error) {
            // Transport failures become status 0 with NETWORK_ERROR.
            throw new ApiException6(
                    0,
                    "NETWORK_ERROR",
                    "无法连接讲品服务，请检查网络。");
        }
    }

    public static ApiException6 parseError(int httpStatus, JSONObject json) {
        // A nested "error" object is preferred for code and message. The reason comes from it only
        // if it has a "reason" key. For example, {"error":{},"reason":"r"} gives the default code
        // and reason "r".
        JSONObject error = json.optJSONObject("error");
        String code = error == null
                ? json.optString("code", "REFERENCE_SCRIPT_REQUEST_FAILED")
                : error.optString("code", "REFERENCE_SCRIPT_REQUEST_FAILED");
        String reason = error != null && error.has("reason")
                ? error.optString("reason", "")
                : json.optString("reason", "");
        String message = error == null
                ? json.optString("message", "讲品请求失败，请稍后重试。")
                : error.optString(
                "message",
                "讲品请求失败，请稍后重试。");
        return new ApiException6(
                code,
                reason,
                httpStatus,
                message);
    }

    public static String urlEncode(String value) {
        String input = value == null ? "" : value;
        try {
            return URLEncoder.encode(input, "UTF-8");
        } catch (UnsupportedEncodingException error) {
            // If UTF-8 is unavailable, the unencoded value is returned.
            return value == null ? "" : value;
        }
    }

    public static void putUnchecked(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException error) {
            // Wraps the checked JSONException, so callers can build bodies without handling it.
            throw new IllegalArgumentException(error);
        }
    }
}
