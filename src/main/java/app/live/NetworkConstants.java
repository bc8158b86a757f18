package app.live;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;

/**
 * The client of the go-live screen's interaction settings (AuthorizedRequestTask reads them,
 * SettingsSyncRequest writes them): JSON calls on one OkHttp client, answered with
 * {settings:{<kind>:bool}} (kinds as ListUtils.keyOf names them).
 */
public final class NetworkConstants {
    public static final MediaType jsonMediaType = MediaType.get("application/json; charset=utf-8");
    public static final MediaType JSON_MEDIA_TYPE = jsonMediaType;
    public static final OkHttpClient defaultConfig = HttpClientFactory.defaultClient;
    public static final OkHttpClient config = defaultConfig;
    public final OkHttpClient client;

    public NetworkConstants(OkHttpClient client) {
        this.client = client;
    }

    public static String buildUrl(String baseUrl, String path) {
        return LiveHelpers.resolveBackendUrl(baseUrl, path);
    }

    /** Failures arrive as ApiException2, as ApiClient3 reports them. */
    public final JSONObject execute(Request request) throws ApiException2 {
        return new ApiClient3(client).execute(request);
    }

    public final JSONObject send(Request request) throws ApiException2 {
        return execute(request);
    }

    /** A kind the answer leaves out stays enabled. */
    public static FlagSet parseFlags(JSONObject body) {
        JSONObject settings = body.optJSONObject("settings");
        JSONObject source = settings == null ? body : settings;
        return new FlagSet(source.optBoolean(ListUtils.keyOf(1), true), source.optBoolean(ListUtils.keyOf(2), true),
                source.optBoolean(ListUtils.keyOf(3), true), source.optBoolean(ListUtils.keyOf(4), true),
                source.optBoolean(ListUtils.keyOf(5), true));
    }

    public static FlagSet parseResponse(JSONObject body) {
        return parseFlags(body);
    }
}
