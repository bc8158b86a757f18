package app.live;

import org.json.JSONObject;

/**
 * The merchant's AI-script state (GET api/merchants/{m}/ai-script): whether the feature is on
 * (status "enabled" or "disabled"), whether a new generation may start (skipped: the
 * block reason does not apply) and why not (reason: "duration_insufficient", "account_unusable"),
 * the live duration a generated script may use (maxSeconds, or unlimited), whether this is the
 * free trial generation (active and trial), the running or last generation (request: method its key, url its state
 * "processing", "completed" or "failed", buffer its title or failure text, body its script text,
 * entries its own limit in seconds or null), its script text again (scriptBox), its limit again
 * as ttlHolder, and the last start of a run (startInfo).
 */
public final class Entitlement {
    public boolean active;
    public String status;
    public boolean skipped;
    public String reason;
    public long maxSeconds;
    public boolean unlimited;
    public boolean trial;
    public RequestBuilder request;
    public ValueBox scriptBox;
    public ValueBox ttlHolder;
    public CachePolicy startInfo;

    public static Entitlement fromJson(JSONObject data) {
        Entitlement result = new Entitlement();
        result.active = data.optBoolean("trial", false);
        result.status = data.optString("status", data.optBoolean("enabled", false) ? "enabled" : "disabled");
        result.skipped = data.optBoolean("eligible", true);
        result.reason = data.isNull("reason") ? null : data.optString("reason", null);
        result.maxSeconds = Math.max(0L, data.optLong("maxSeconds", 3600L));
        result.unlimited = data.optBoolean("unlimited", false);
        result.trial = data.optBoolean("trial", false);
        JSONObject generation = data.optJSONObject("generation");
        if (generation != null) {
            RequestBuilder request = new RequestBuilder();
            request.method = generation.optString("id", "");
            request.url = generation.optString("state", "");
            request.buffer = generation.optString("title", "");
            request.body = generation.optString("script", "");
            Long limit = generation.has("maxSeconds") && !generation.isNull("maxSeconds")
                    ? Long.valueOf(generation.optLong("maxSeconds")) : null;
            request.entries = limit;
            result.request = request;
            result.ttlHolder = new ValueBox(limit);
            result.scriptBox = new ValueBox(generation.optString("script", ""));
        }
        JSONObject start = data.optJSONObject("start");
        if (start != null) {
            result.startInfo = new CachePolicy(start.optString("id", ""), start.optString("state", ""));
        }
        return result;
    }
}
