/*
 * Builds authorized GET requests for a merchant's live-session and stats-summary endpoints and
 * turns their responses into records. The request builders validate range, limit and merchant id,
 * resolve the merchant path against the backend URL, then add query parameters and a bearer
 * header. sendForJson executes a call and maps HTTP, network and JSON failures to
 * ApiErrorException. The parse methods rely on the require and opt helpers, so any missing or
 * malformed field surfaces as JSONException, which fetchLiveSessions turns into INVALID_RESPONSE.
 */
package app.live;

import okhttp3.Request;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;
import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 统计服务接口：开播场次列表与统计汇总的请求构造和响应解析。
 */
public final class LiveSessionApi {
    /**
     * An id must start with a letter or digit and may then hold letters, digits, dot, underscore
     * or hyphen; "shop.01" passes, while "-shop" and "a/b" fail.
     */
    public static final Pattern merchantIdPattern = Pattern.compile("^[A-Za-z0-9][A-Za-z0-9._-]*$");
    /**
     * Prints 24-hour time in Asia/Shanghai whatever the device zone is, so an instant at 00:30Z
     * prints as 08:30.
     */
    public static final DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT).withZone(ZoneId.of("Asia/Shanghai"));

    static {
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.ROOT).withZone(ZoneId.of("Asia/Shanghai"));
    }

    public final OkHttpClient client;

    public LiveSessionApi(OkHttpClient client) {
        // A null client is rejected here, so later calls use it without checks.
        if (client == null) throw new IllegalArgumentException("HTTP client is required.");
        this.client = client;
    }

    /**
     * 拉取一页开播场次。
     */
    public DraftRecoveryStore fetchLiveSessions(int limit, String backendUrl, String merchantId, String token, String range, String cursor) throws ApiErrorException {
        try {
            // sendForJson has already parsed the body; it is turned back into text because
            // parseLiveSessions takes a string.
            return parseLiveSessions(sendForJson(liveSessionsRequest(limit, backendUrl, merchantId, token, range, cursor)).toString());
        } catch (JSONException error) {
            // Only parse errors are mapped here; ApiErrorException from the call and
            // IllegalArgumentException from bad arguments pass through unchanged.
            throw new ApiErrorException(0, "INVALID_RESPONSE", "开播场次响应格式不正确。");
        }
    }

    /**
     * The body is parsed before response.isSuccessful() is looked at, so a non-JSON body yields
     * INVALID_RESPONSE carrying response.code() even on the failure branch. An empty or absent body
     * counts as {}, so the failure branch falls back to its default code and message. Connection
     * failures map to NETWORK_ERROR with status 0.
     */
    public final JSONObject sendForJson(Request request) throws ApiErrorException {
        try
{            try (Response response = client.newCall(request).execute()) {
                ResponseBody body = response.body();
                // body.string() reads the whole body into memory, and an IOException there falls
                // into the NETWORK_ERROR mapping.
                String text = body == null ? "" : body.string();
                JSONObject json;
                try { json = text.isEmpty() ? new JSONObject() : new JSONObject(text); }
                catch (JSONException error) { throw new ApiErrorException(response.code(), "INVALID_RESPONSE", "统计服务响应格式不正确。"); }
                if (!response.isSuccessful()) {
                    JSONObject error = json.optJSONObject("error");
                    // A nested error object takes priority for code and message, so
                    // {"error":{"code":"X"}} gives code X with the default message. reason is
                    // taken from error only when error has that key, and from the top level
                    // otherwise.
                    throw new ApiErrorException(error == null ? json.optString("code", "STATS_REQUEST_FAILED") : error.optString("code", "STATS_REQUEST_FAILED"), error != null && error.has("reason") ? error.optString("reason", "") : json.optString("reason", ""), response.code(), error == null ? json.optString("message", "加载失败，请重试。") : error.optString("message", "加载失败，请重试。"));
                }
                return json;
            }
        } catch (IOException error) {
            throw new ApiErrorException(0, "NETWORK_ERROR", "无法连接统计服务，请检查网络。");
        }
    }

    /**
     * 构造带授权头的 GET 请求；各接口入口只描述自己的 URL。
     */
    public static Request authorizedRequest(HttpUrl url, String token) throws ApiErrorException {
        RequestBuilder builder = new RequestBuilder(6);
        builder.setUrl(url.toString());
        String authorization;
        try {
            // A token rejected by toBearer is reported as 401 TOKEN_INVALID before any request is
            // sent.
            authorization = AuthApiClient.toBearer(token);
        } catch (IllegalArgumentException error) {
            throw new ApiErrorException(401, "TOKEN_INVALID", "登录已失效，请重新登录。");
        }
        builder.addHeader("Authorization", authorization);
        builder.useGet();
        return builder.build();
    }

    /**
     * 构造开播场次请求；cursor 非空时去掉首尾空白后放入 query。
     */
    public static Request liveSessionsRequest(int limit, String backendUrl, String merchantId, String token, String range, String cursor) throws ApiErrorException {
        // The range is trimmed before validation, so " 7d " is accepted and sent as "7d"; limit
        // must then lie within 1 to 100.
        String normalizedRange = range == null ? "" : range.trim();
        if (!isValidRange(normalizedRange)) throw new IllegalArgumentException("range is invalid.");
        if (limit < 1 || limit > 100) throw new IllegalArgumentException("limit must be between 1 and 100.");
        // 先解析完整 URL，再从它的 builder 追加 query 参数。
        HttpUrl.Builder httpUrl = HttpUrl.get(merchantPath(backendUrl, merchantId).concat("/live-sessions")).newBuilder();
        httpUrl.addQueryParameter("range", normalizedRange);
        if (cursor != null && !cursor.trim().isEmpty()) httpUrl.addQueryParameter("cursor", cursor.trim());
        // Query order is range, then the optional cursor, then limit; with limit 20 and no cursor
        // the URL ends in /live-sessions?range=today&limit=20.
        httpUrl.addQueryParameter("limit", String.valueOf(limit));
        return authorizedRequest(httpUrl.build(), token);
    }

    /**
     * Uses the same range check and merchant path as the session list, but sends no limit or
     * cursor.
     */
    public static Request statsSummaryRequest(String backendUrl, String merchantId, String token, String range) throws ApiErrorException {
        String normalizedRange = range == null ? "" : range.trim();
        if (!isValidRange(normalizedRange)) throw new IllegalArgumentException("range is invalid.");
        HttpUrl.Builder httpUrl = HttpUrl.get(merchantPath(backendUrl, merchantId).concat("/stats/summary")).newBuilder();
        httpUrl.addQueryParameter("range", normalizedRange);
        return authorizedRequest(httpUrl.build(), token);
    }

    /** 把 ISO 时间格式化为上海时区的 HH:mm；为空或无法解析时返回 "--:--"。 */
    public static String formatTime(String value) {
        DateTimeFormatter formatter = timeFormatter;
        if (value != null && !value.trim().isEmpty()) {
            try {
                // Surrounding whitespace is trimmed before Instant.parse, which expects the ISO
                // instant form ending in Z.
                return formatter.format(Instant.parse(value.trim()));
            } catch (DateTimeParseException error) {
                return "--:--";
            }
        }
        return "--:--";
    }

    public static DraftRecoveryStore parseLiveSessions(String raw) throws JSONException {
        // A null raw string is parsed as empty text, which JSONObject rejects with JSONException.
        JSONObject body = new JSONObject(raw == null ? "" : raw);
        JSONArray items = body.optJSONArray("items");
        // A missing items array fails the whole page, while an empty array yields zero records.
        if (items == null) throw new JSONException("items is required");
        ArrayList<SessionRecord> records = new ArrayList<>();
        for (int index = 0; index < items.length(); index++) {
            // getJSONObject throws on a non-object element, so one bad item or one bad required
            // field rejects the whole page.
            JSONObject item = items.getJSONObject(index);
            records.add(new SessionRecord(
                    requireString(item, "sessionId"),
                    requireString(item, "startedAt"),
                    optTrimmedString(item, "endedAt"),
                    requireNonNegativeLong(item, "durationSeconds"),
                    requireString(item, "status"),
                    optTrimmedString(item, "statusReasonCode"),
                    requireString(item, "statusLabel"),
                    optTrimmedString(item, "liveSlotId"),
                    optTrimmedString(item, "liveSlotTitle")));
        }
        // nextCursor becomes null when it is absent, JSON null or blank.
        return new DraftRecoveryStore(records, optTrimmedString(body, "nextCursor"));
    }

    public static AccessRecord parseStatsSummary(String raw) throws JSONException {
        JSONObject body = new JSONObject(raw == null ? "" : raw);
        String range = requireString(body, "range");
        if (!isValidRange(range)) throw new JSONException("range is invalid");
        String timezone = requireString(body, "timezone");
        long durationSeconds = requireNonNegativeLong(body, "durationSeconds");
        int sessionCount = requireInt(body, "sessionCount");
        // interactionCount stays null when absent or JSON null, but a present value must still be
        // a non-negative integer within int range.
        Integer interactionCount = body.has("interactionCount") && !body.isNull("interactionCount") ? requireInt(body, "interactionCount") : null;
        // openSeconds is -1 when absent, null or non-numeric, and any negative value clamps to -1,
        // so -5 becomes -1 while 120 stays 120.
        long openSeconds = body.has("openSeconds") && !body.isNull("openSeconds") ? Math.max(-1L, body.optLong("openSeconds", -1L)) : -1L;
        return new AccessRecord(range, timezone, durationSeconds, openSeconds, sessionCount, interactionCount);
    }

    /** 判断 range 是否为支持的取值。 */
    public static boolean isValidRange(String value) {
        // Matching is exact and case-sensitive, so callers trim before calling.
        return "today".equals(value) || "7d".equals(value) || "month".equals(value) || "all".equals(value);
    }

    public static String merchantPath(String backendUrl, String merchantId) {
        // The id is trimmed before matching, so " shop1 " is used as "shop1".
        String normalizedMerchantId = merchantId == null ? "" : merchantId.trim();
        if (!merchantIdPattern.matcher(normalizedMerchantId).matches()
                || ".".equals(normalizedMerchantId)
                || "..".equals(normalizedMerchantId)) {
            throw new IllegalArgumentException("merchantId is invalid.");
        }
        // The checked id is appended after api/merchants/ and resolved against the backend URL by
        // LiveHelpers.resolveBackendUrl.
        return LiveHelpers.resolveBackendUrl(backendUrl, "api/merchants/".concat(normalizedMerchantId));
    }

    public static int requireInt(JSONObject object, String key) throws JSONException {
        long value = requireNonNegativeLong(object, key);
        // Values above Integer.MAX_VALUE, such as 3000000000, are rejected instead of wrapping
        // when cast.
        if (value > Integer.MAX_VALUE) throw new JSONException(key.concat(" is too large"));
        return (int) value;
    }

    public static long requireNonNegativeLong(JSONObject object, String key) throws JSONException {
        if (!object.has(key) || object.isNull(key)) throw new JSONException(key.concat(" is required"));
        Object value = object.get(key);
        if (!(value instanceof Number)) throw new JSONException(key.concat(" must be numeric"));
        Number number = (Number) value;
        long longValue = number.longValue();
        // Comparing the double with the long rejects fractions: 2.5 gives long 2 but double 2.5,
        // so it fails, while 3.0 passes as 3.
        if (longValue < 0 || number.doubleValue() != longValue) throw new JSONException(key.concat(" must be a non-negative integer"));
        return longValue;
    }

    public static String requireString(JSONObject object, String key) throws JSONException {
        // optString turns non-string values into text, so the number 5 is accepted as "5", and a
        // blank value counts as missing.
        String value = object.optString(key, "").trim();
        if (value.isEmpty()) throw new JSONException(key.concat(" is required"));
        return value;
    }

    public static String optTrimmedString(JSONObject object, String key) {
        // Unlike requireString, a missing key is allowed and maps to null, and so does a blank
        // value.
        if (!object.has(key) || object.isNull(key)) return null;
        String value = object.optString(key, "").trim();
        return value.isEmpty() ? null : value;
    }
}
