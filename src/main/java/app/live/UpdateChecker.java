/*
 * Asks a backend whether a newer app build is available. Both check methods build the same JSON
 * body with fixed platform, package, channel and current version code 111, plus the caller's
 * installation id. They POST it to a manifest-check path resolved against the given base URL, read
 * the reply through readJsonResponse and interpret it with parseDecision. The merchant variant
 * adds a validated merchant id to the path and a bearer Authorization header. Body-building,
 * token, network, parse and HTTP failures arrive as ApiException.
 */
package app.live;

import okhttp3.Request;
import okhttp3.RequestBody;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;
import org.json.JSONException;
import org.json.JSONObject;

public final class UpdateChecker {
    public static final MediaType JSON_MEDIA_TYPE;
    public static final Pattern MERCHANT_ID_PATTERN;
    public final OkHttpClient httpClient;

    static {
        JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");
        // A merchant id must start with an ASCII letter or digit, followed by letters, digits,
        // dots, underscores or hyphens. "shop-01" passes, while ".shop" and "shop/01" fail, so a
        // slash never enters the path.
        MERCHANT_ID_PATTERN = Pattern.compile("^[A-Za-z0-9][A-Za-z0-9._-]*$");
    }

    public UpdateChecker(OkHttpClient httpClient) {
        if (httpClient == null) {
            throw new IllegalArgumentException("HTTP client is required.");
        }
        this.httpClient = httpClient;
    }

    /**
     * Null becomes an empty string and whitespace is trimmed before parsing. The URL qualifies
     * only when its scheme is https in any letter case and it has a non-empty host. An http
     * scheme, a missing host or a syntax error all give false.
     */
    public static boolean isHttpsUrl(String str) {
        if (str == null) {
            str = "";
        }
        str = str.trim();
        try {
            URI uRI = new URI(str);
            String host = uRI.getHost();
            if ("https".equalsIgnoreCase(uRI.getScheme())) {
                if (host != null) {
                    if (!host.isEmpty()) {
                        return true;
                    }
                }
            }
        } catch (URISyntaxException unused) {
            // ignore
        }
        return false;
    }

    /**
     * no_update and client_ahead both map to BroadcastResult.noUpdate(). optional_update and
     * mandatory_update need a release object and an https download url, or UPDATE_UNAVAILABLE is
     * thrown. A missing or unrecognized decision also throws UPDATE_UNAVAILABLE rather than
     * meaning no update.
     */
    public static BroadcastResult parseDecision(JSONObject jSONObject) throws ApiException {
        String optString = jSONObject.optString("decision", "");
        if (!"no_update".equals(optString)) {
            if (!"client_ahead".equals(optString)) {
                boolean equals = "mandatory_update".equals(optString);
                if ("optional_update".equals(optString) || equals) {
                    JSONObject optJSONObject = jSONObject.optJSONObject("release");
                    JSONObject optJSONObject2 = jSONObject.optJSONObject("download");
                    JSONObject optJSONObject3 = jSONObject.optJSONObject("artifact");
                    String optString2 = optJSONObject2 == null ? "" : optJSONObject2.optString("url", "");
                    if (optJSONObject == null || !isHttpsUrl(optString2)) {
                        throw new ApiException(0, "UPDATE_UNAVAILABLE", "更新包暂时不可用，请稍后重试。");
                    }
                    // Missing release fields default to version code 0 and empty strings. The
                    // mandatory flag passed last is true only for mandatory_update.
                    int optInt = optJSONObject.optInt("versionCode", 0);
                    String optString3 = optJSONObject.optString("versionName", "");
                    String optString4 = optJSONObject.optString("releaseNotes", "");
                    if (optJSONObject3 != null) {
                        optJSONObject3.optLong("sizeBytes", 0);
                    }
                    return new BroadcastResult(optInt, optString3, optString4, optString2, true, equals);
                }
                throw new ApiException(0, "UPDATE_UNAVAILABLE", "更新包暂时不可用，请稍后重试。");
            }
        }
        return BroadcastResult.noUpdate();
    }

    public final BroadcastResult checkMerchantUpdate(String str, String str2, String str3, String str4) throws ApiException {
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("platform", "android");
            jSONObject.put("packageName", "cn.judada.ailive");
            jSONObject.put("channelKey", "stable");
            // 111 is the same number UpdateGateCallbacks compares stored version codes against.
            jSONObject.put("currentVersionCode", 111);
            jSONObject.put("installationId", str4);
        } catch (JSONException unused) {
            throw new ApiException(0, "INVALID_REQUEST", "无法构造更新检查请求。");
        }
        RequestBuilder requestBuilder = new RequestBuilder(6);
        StringBuilder stringBuilder = new StringBuilder("api/merchants/");
        // The merchant id is trimmed and checked after the body is built. A mismatch throws
        // IllegalArgumentException, not ApiException, so it passes through callers that catch only
        // ApiException.
        String merchantId = str2.trim();
        if (!MERCHANT_ID_PATTERN.matcher(merchantId).matches()) {
            throw new IllegalArgumentException("Invalid merchantId.");
        }
        requestBuilder.setUrl(LiveHelpers.resolveBackendUrl(str, stringBuilder.append(merchantId).append("/android-update/v1/manifest/check").toString()));
        String authorization;
        try {
            // A token that toBearer rejects is reported as 401 TOKEN_INVALID before any request is
            // sent.
            authorization = AuthApiClient.toBearer(str3);
        } catch (IllegalArgumentException unused2) {
            throw new ApiException(401, "TOKEN_INVALID", "登录已失效，请重新登录。");
        }
        requestBuilder.addHeader("Authorization", authorization);
        requestBuilder.addHeader("X-Update-Manifest-Version", "1.0");
        requestBuilder.setMethod("POST", RequestBody.create(jSONObject.toString(), JSON_MEDIA_TYPE));
        return parseDecision(readJsonResponse(requestBuilder.build()));
    }

    public final BroadcastResult checkUpdate(String str, String str2) throws ApiException {
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("platform", "android");
            jSONObject.put("packageName", "cn.judada.ailive");
            jSONObject.put("channelKey", "stable");
            jSONObject.put("currentVersionCode", 111);
            jSONObject.put("installationId", str2);
        } catch (JSONException unused) {
            throw new ApiException(0, "INVALID_REQUEST", "无法构造更新检查请求。");
        }
        RequestBuilder requestBuilder = new RequestBuilder(6);
        // Unlike checkMerchantUpdate, this path sends no Authorization header.
        requestBuilder.setUrl(LiveHelpers.resolveBackendUrl(str, "api/android-update/v1/manifest/check"));
        requestBuilder.addHeader("X-Update-Manifest-Version", "1.0");
        requestBuilder.setMethod("POST", RequestBody.create(jSONObject.toString(), JSON_MEDIA_TYPE));
        return parseDecision(readJsonResponse(requestBuilder.build()));
    }

    /**
     * Runs the call synchronously on the calling thread. An absent or empty body reads as an empty
     * object, so a bare 2xx reply reaches parseDecision and ends as UPDATE_UNAVAILABLE.
     * Unparseable text gives INVALID_RESPONSE with the HTTP status. A non-2xx status takes its
     * code from error.code, then the top-level code, else UPDATE_CHECK_FAILED. An IOException from
     * the call or body read becomes NETWORK_ERROR with status 0.
     */
    public final JSONObject readJsonResponse(Request request) throws ApiException {
        try {
            Response response = httpClient.newCall(request).execute();
            JSONObject jSONObject;
            try {
                ResponseBody responseBody = response.body();
                String w = responseBody == null ? "" : responseBody.string();
                try {
                    jSONObject = w.isEmpty() ? new JSONObject() : new JSONObject(w);
                } catch (JSONException unused) {
                    throw new ApiException(response.code(), "INVALID_RESPONSE", "更新服务响应格式不正确。");
                }
                if (!response.isSuccessful()) {
                    JSONObject optJSONObject = jSONObject.optJSONObject("error");
                    String optString = optJSONObject == null ? jSONObject.optString("code", "UPDATE_CHECK_FAILED") : optJSONObject.optString("code", "UPDATE_CHECK_FAILED");
                    throw new ApiException(response.code(), optString, "检查更新失败，请稍后重试。");
                }
            } catch (Throwable e2) {
                // The response is closed on every exit. A failure while closing is attached as
                // suppressed to the original exception instead of replacing it.
                try {
                    response.close();
                } catch (Throwable addSuppressed) {
                    e2.addSuppressed(addSuppressed);
                }
                throw e2;
            }
            response.close();
            return jSONObject;
        } catch (IOException unused2) {
            throw new ApiException(0, "NETWORK_ERROR", "无法连接后端服务，请检查网络。");
        }
    }
}
