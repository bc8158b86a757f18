/*
 * Wraps an OkHttpClient to call distributor endpoints synchronously and turn their JSON replies
 * into model objects. Each fetch or post method builds a path from validated and URL-encoded
 * values, resolves it against the backend URL, builds an authorised request with buildGetRequest
 * or buildPostRequest, and hands it to execute. execute reads the whole body, parses it as JSON
 * and converts HTTP failures and I/O errors into ApiException4, so callers deal with that one
 * checked type. The static opt helpers normalise absent, null and blank JSON fields before values
 * reach the model constructors.
 */
package app.live;

import okhttp3.Request;
import okhttp3.RequestBody;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.MediaType;

/** Client for the distributor API endpoints. */
public final class DistributorApi {
    /**
     * Required; the constructor rejects null so execute can use it without checks.
     */
    public final OkHttpClient client;

    /**
     * Accepts a leading letter or digit followed by letters, digits, dots, underscores or hyphens,
     * so a value can never contain a slash and stays a single path segment; "abc-1.2" passes, ".x"
     * and "a/b" fail.
     */
    public static final Pattern PATH_PATTERN = Pattern.compile("^[A-Za-z0-9][A-Za-z0-9._-]*$");
    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    public DistributorApi(OkHttpClient client) {
        if (client == null) {
            throw new IllegalArgumentException("HTTP client is required.");
        }
        this.client = client;
    }

    /**
     * Trims before matching and treats null as empty, which the pattern rejects, so a null or
     * blank id throws IllegalArgumentException instead of producing an empty path segment.
     */
    public static String validatePathSegment(String segment) {
        String value = segment == null ? "" : segment.trim();
        if (!PATH_PATTERN.matcher(value).matches()) {
            throw new IllegalArgumentException("Invalid path value.");
        }
        return value;
    }

    /**
     * A null or blank token fails with status 401 and code TOKEN_INVALID before any request is
     * sent, so callers handle a missing session the same way as a server rejection.
     */
    public static String bearerToken(String sessionToken) throws ApiException4 {
        String token = sessionToken == null ? "" : sessionToken.trim();
        if (token.isEmpty()) {
            throw new ApiException4(401, "TOKEN_INVALID", "", "登录已失效，请重新登录。", null);
        }
        return "Bearer " + token;
    }

    /**
     * The Authorization header comes from bearerToken, so a missing token throws here rather than
     * after a network round trip.
     */
    public static Request buildGetRequest(String url, String sessionToken) throws ApiException4 {
        RequestBuilder builder = new RequestBuilder(6);
        builder.setUrl(url);
        builder.addHeader("Authorization", bearerToken(sessionToken));
        builder.useGet();
        return builder.build();
    }

    /**
     * A null idempotency key omits the header; a key that is blank after trimming is rejected as
     * INVALID_REQUEST rather than sent empty.
     */
    public static Request buildPostRequest(String url, String sessionToken, String idempotencyKey, JSONObject body) throws ApiException4 {
        RequestBuilder builder = new RequestBuilder(6);
        builder.setUrl(url);
        builder.addHeader("Authorization", bearerToken(sessionToken));
        builder.setMethod("POST", RequestBody.create(body.toString(), JSON_MEDIA_TYPE));
        if (idempotencyKey != null) {
            String trimmedKey = idempotencyKey.trim();
            if (trimmedKey.isEmpty()) {
                throw invalidRequestError();
            }
            builder.addHeader("Idempotency-Key", trimmedKey);
        }
        return builder.build();
    }

    /**
     * Status 0 marks an error raised on the client side rather than by an HTTP response.
     */
    public static ApiException4 invalidRequestError() {
        return new ApiException4(0, "INVALID_REQUEST", "", "请求格式不正确。", null);
    }

    /**
     * URLEncoder produces form encoding where a space becomes +, so each + is swapped for %20; "a
     * b+c" encodes to "a+b%2Bc" and then becomes "a%20b%2Bc", since a literal plus was already
     * escaped as %2B.
     */
    public static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, StandardCharsets.UTF_8.name()).replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * Runs the call synchronously on the calling thread and always closes the response through
     * try-with-resources.
     */
    public final JSONObject execute(Request request) throws ApiException4 {
        try (Response response = client.newCall(request).execute()) {
            // The body is parsed before the status is checked, so an error reply whose body is not
            // JSON surfaces as INVALID_RESPONSE with the HTTP code rather than through fromJson;
            // an empty body becomes an empty object.
            String text = response.body() == null ? "" : response.body().string();
            JSONObject json;
            try {
                json = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            } catch (JSONException e) {
                throw new ApiException4(response.code(), "INVALID_RESPONSE", "", "服务响应格式不正确。", null);
            }
            // A non-2xx reply becomes an exception built from its status and parsed body.
            if (!response.isSuccessful()) {
                throw ApiException4.fromJson(response.code(), json);
            }
            return json;
        } catch (IOException | IllegalArgumentException e) {
            throw new ApiException4(0, "NETWORK_ERROR", "", "", null);
        }
    }

    /**
     * Returns an empty string for a null object, a missing key or a JSON null, and otherwise the
     * trimmed string form of the value.
     */
    public static String optStringOrEmpty(JSONObject json, String key) {
        if (json == null || !json.has(key) || json.isNull(key)) {
            return "";
        }
        return json.optString(key, "").trim();
    }

    /**
     * Same normalisation, but blank becomes null, so "  ", JSON null and a missing field all read
     * as null.
     */
    public static String optNullableString(JSONObject json, String key) {
        String value = optStringOrEmpty(json, key);
        return value.isEmpty() ? null : value;
    }

    /**
     * Separates a missing or JSON null field, returned as null, from a present value; unlike the
     * string helpers it expects a non-null object.
     */
    public static Long optLongOrNull(JSONObject json, String key) {
        if (!json.has(key) || json.isNull(key)) return null;
        return json.optLong(key);
    }

    /**
     * Posts days and hours to the action path under the validated merchant id and returns the
     * reply's quota wrapped in a StoreHolder.
     */
    public final StoreHolder postCustomerQuota(String backendUrl, String sessionToken, String idempotencyKey, String merchantId, String action, int days, int hours) throws ApiException4 {
        JSONObject body = new JSONObject();
        try {
            body.put("days", days);
            body.put("hours", hours);
        } catch (JSONException e) {
            throw invalidRequestError();
        }
        String path = "api/distributor/customers/" + validatePathSegment(merchantId) + "/" + action;
        JSONObject data = execute(buildPostRequest(LiveHelpers.resolveBackendUrl(backendUrl, path), sessionToken, idempotencyKey, body));
        JSONObject customerJson = data.optJSONObject("customer");
        if (customerJson != null) {
            AccountInfo2.fromJson(customerJson);
        }
        return new StoreHolder(UsageLimit.fromJson(data.optJSONObject("quota")));
    }

    public final ItemListHolder fetchLiveSessions(String backendUrl, String sessionToken, String state, String before) throws ApiException4 {
        StringBuilder path = new StringBuilder("api/distributor/live-sessions?");
        path.append("state=").append(urlEncode(state)).append("&");
        // The limit is clamped to 1..100; with the fixed 30 it is always 30.
        path.append("limit=").append(Math.max(1, Math.min(100, 30)));
        // A null or empty cursor asks for the first page; otherwise before carries the nextBefore
        // of a previous page.
        if (before != null && !before.isEmpty()) {
            path.append("&before=").append(urlEncode(before));
        }
        JSONObject data = execute(buildGetRequest(LiveHelpers.resolveBackendUrl(backendUrl, path.toString()), sessionToken));
        ArrayList<LiveSession> sessions = new ArrayList<>();
        JSONArray array = data.optJSONArray("sessions");
        List<JSONObject> items = ViewUtils.toJsonObjects(array);
        for (JSONObject json : items) {
            // Text fields pass through the opt helpers, so missing values become empty or null,
            // and negative openSeconds or billedSeconds are clamped to 0.
            sessions.add(new LiveSession(
                    optStringOrEmpty(json, "sessionId"),
                    optStringOrEmpty(json, "merchantId"),
                    optStringOrEmpty(json, "customerName"),
                    optNullableString(json, "liveSlotTitle"),
                    optStringOrEmpty(json, "platformLabel"),
                    optNullableString(json, "startedAt"),
                    optStringOrEmpty(json, "state"),
                    optNullableString(json, "detailLabel"),
                    optNullableString(json, "detailTone"),
                    Math.max(0L, json.optLong("openSeconds", 0L)),
                    Math.max(0L, json.optLong("billedSeconds", 0L))
            ));
        }
        optStringOrEmpty(data, "state");
        String nextBefore = null;
        // An absent, JSON null or empty cursor all yield a null nextBefore.
        if (data.has("nextBefore") && !data.isNull("nextBefore")) {
            String value = data.optString("nextBefore", "");
            if (!value.isEmpty()) {
                nextBefore = value;
            }
        }
        return new ItemListHolder(sessions, nextBefore);
    }

    public final ItemBatch fetchBroadcastPage(String backendUrl, String sessionToken, String merchantId, String sessionId, String before) throws ApiException4 {
        StringBuilder path = new StringBuilder("api/distributor/customers/");
        path.append(validatePathSegment(merchantId)).append("/broadcast");
        // A null session id is sent as an empty parameter rather than omitted.
        path.append("?sessionId=").append(urlEncode(sessionId != null ? sessionId.trim() : ""));
        path.append("&limit=").append(Math.max(1, Math.min(100, 30)));
        if (before != null && !before.isEmpty()) {
            path.append("&before=").append(urlEncode(before));
        }
        JSONObject data = execute(buildGetRequest(LiveHelpers.resolveBackendUrl(backendUrl, path.toString()), sessionToken));
        ArrayList<ReportBundle> segments = new ArrayList<>();
        JSONArray jsonSegments = data.optJSONArray("segments");
        List<JSONObject> items = ViewUtils.toJsonObjects(jsonSegments);
        for (JSONObject json : items) {
            ArrayList<SegmentTrigger> triggers = new ArrayList<>();
            JSONArray triggersArray = json.optJSONArray("triggers");
            List<JSONObject> triggerItems = ViewUtils.toJsonObjects(triggersArray);
            for (JSONObject triggerJson : triggerItems) {
                triggers.add(new SegmentTrigger(
                        optStringOrEmpty(triggerJson, "kind"),
                        optNullableString(triggerJson, "nickname"),
                        optNullableString(triggerJson, "text")
                ));
            }
            json.optLong("seq", 0L);
            // Unlike the other fields, text is kept untrimmed; only JSON null turns it into an
            // empty string.
            segments.add(new ReportBundle(
                    optNullableString(json, "spokenAt"),
                    optStringOrEmpty(json, "role"),
                    optStringOrEmpty(json, "type"),
                    json.isNull("text") ? "" : json.optString("text", ""),
                    triggers,
                    json.optLong("moreTriggerCount", 0L)
            ));
        }
        JSONObject sessionJson = data.optJSONObject("session");
        ChannelInfo2 session;
        // Without a session object the batch carries a null session.
        if (sessionJson == null) {
            session = null;
        } else {
            optStringOrEmpty(sessionJson, "sessionId");
            String startedAt = optNullableString(sessionJson, "startedAt");
            optNullableString(sessionJson, "endedAt");
            String state = optStringOrEmpty(sessionJson, "state");
            optNullableString(sessionJson, "liveSlotId");
            String liveSlotTitle = optNullableString(sessionJson, "liveSlotTitle");
            boolean scriptChangedSince = sessionJson.optBoolean("scriptChangedSince", false);
            optNullableString(sessionJson, "detailLabel");
            optNullableString(sessionJson, "detailTone");
            session = new ChannelInfo2(startedAt, state, liveSlotTitle, scriptChangedSince);
        }

        // A missing hasRecord field counts as true.
        boolean hasRecord = data.optBoolean("hasRecord", true);
        // Same cursor rule as the live sessions list: absent, null or empty gives null.
        String nextBefore = null;
        if (data.has("nextBefore") && !data.isNull("nextBefore")) {
            String value = data.optString("nextBefore", "");
            if (!value.isEmpty()) {
                nextBefore = value;
            }
        }
        return new ItemBatch(session, hasRecord, segments, nextBefore);
    }

    public final DistributorOverview fetchOverview(String backendUrl, String sessionToken) throws ApiException4 {
        JSONObject data = execute(buildGetRequest(LiveHelpers.resolveBackendUrl(backendUrl, "api/distributor/overview"), sessionToken));
        JSONObject distributorJson = data.optJSONObject("distributor");
        UsageLimit quota = UsageLimit.fromJson(data.optJSONObject("quota"));
        JSONObject customers = data.optJSONObject("customers");
        // Distributor, quota and customers are required; if any is missing, or UsageLimit.fromJson
        // returns null, the whole overview fails as INVALID_RESPONSE.
        if (distributorJson == null || quota == null || customers == null) {
            throw new ApiException4(0, "INVALID_RESPONSE", "", "服务响应格式不正确。", null);
        }
        // Codes are optional; without them the unused code count is 0.
        JSONObject codes = data.optJSONObject("codes");
        optStringOrEmpty(distributorJson, "id");
        String name = optStringOrEmpty(distributorJson, "name");
        long all = customers.optLong("all", 0);
        long notActivated = customers.optLong("not_activated", 0);
        long pendingFirstLogin = customers.optLong("pendingFirstLogin", 0);
        long expiring = customers.optLong("expiring", 0);
        long expired = customers.optLong("expired", 0);
        long suspended = customers.optLong("suspended", 0);
        long unusedCodes = codes == null ? 0 : codes.optLong("unused", 0);
        long liveNowCount = data.optLong("liveNowCount", 0);
        JSONObject liveNow = data.optJSONObject("liveNow");
        if (liveNow != null) {
            Math.max(0L, liveNow.optLong("total", 0L));
            Math.max(0L, liveNow.optLong("ok", 0L));
            Math.max(0L, liveNow.optLong("warn", 0L));
            Math.max(0L, liveNow.optLong("alert", 0L));
        }
        JSONObject liveNowWorstJson = data.optJSONObject("liveNowWorst");
        FileCacheEntry liveNowWorst;
        // liveNowWorst is optional and null when absent; its tone is normalised through
        // ViewUtils.normalizeLevel and its count clamped at 0.
        if (liveNowWorstJson == null) {
            liveNowWorst = null;
        } else {
            String tone = ViewUtils.normalizeLevel(optNullableString(liveNowWorstJson, "tone"));
            optStringOrEmpty(liveNowWorstJson, "detail");
            String detailLabel = optStringOrEmpty(liveNowWorstJson, "detailLabel");
            long count = Math.max(0L, liveNowWorstJson.optLong("count", 0L));
            liveNowWorst = new FileCacheEntry(count, tone, detailLabel);
        }
        return new DistributorOverview(
                name,
                quota,
                all,
                notActivated,
                pendingFirstLogin,
                expiring,
                expired,
                suspended,
                unusedCodes,
                liveNowCount,
                liveNowWorst
        );
    }
}
