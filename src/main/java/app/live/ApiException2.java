package app.live;

import org.json.JSONObject;

public final class ApiException2 extends Exception {
    public final int status;
    public final String code;

    /** Machine-readable reason from the error, trimmed; empty when absent. */
    public final String reason;
    /** The parsed error body; null when none was given. */
    public final JSONObject body;

    /**
     * Short form, with an empty reason and no body.
     */
    public ApiException2(int status, String code, String message) {
        this(status, code, message, "", null);
    }

    public ApiException2(int status, String code, String message, String reason, JSONObject body) {
        super(message);
        this.status = status;
        this.code = code == null ? "" : code;
        this.body = body;
        // A null code or reason becomes an empty string. Only reason is trimmed.
        this.reason = reason == null ? "" : reason.trim();
    }

    /** A top-level string field from the error body, trimmed; empty when
     *  there is no body or the field is null. */
    public final String getBodyString(String name) {
        if (body == null || body.isNull(name)) {
            return "";
        }
        return body.optString(name, "").trim();
    }

    /** True when the error code reports a locked live slot
     *  ({@code LIVE_SLOT_LOCKED} or {@code LIVE_LOCKED}). */
    public final boolean isLiveLocked() {
        // The match is exact and case-sensitive.
        return code.equals("LIVE_SLOT_LOCKED") || code.equals("LIVE_LOCKED");
    }
}
