/*
 * A parsed snapshot of a session's start status: phase, stage, waiting time and retry counters.
 * fromJson turns a response body into an instance, or null. describe renders the instance as a
 * compact log line.
 */
package app.live;

import org.json.JSONObject;

public final class SessionStatus {
    /**
     * State codes. 0 is not one of them, and the constructor maps it to UNKNOWN.
     */
    public static final int PREPARING = 1;
    public static final int STARTED = 2;
    public static final int FAILED = 3;
    public static final int UNKNOWN = 4;

    public final String sessionId;
    public final JSONObject session;
    public final int state;
    public final JSONObject error;
    public final String stage;
    /**
     * fromJson stores -1 when the body has no waitedMs and clamps any given value at 0.
     */
    public final long waitedMs;
    public final int openingRounds;
    public final int supplyRestarts;
    public final int repushes;

    public SessionStatus(String id, int state, String stage, long waitedMs,
                         int openingRounds, int supplyRestarts, int repushes,
                         JSONObject session, JSONObject error) {
        // A null id or stage becomes an empty string, and both are trimmed.
        this.sessionId = id == null ? "" : id.trim();
        this.state = state == 0 ? UNKNOWN : state;
        this.stage = stage == null ? "" : stage.trim();
        this.waitedMs = waitedMs;
        this.openingRounds = openingRounds;
        this.supplyRestarts = supplyRestarts;
        this.repushes = repushes;
        this.session = session;
        this.error = error;
    }

    public static SessionStatus fromJson(JSONObject body) {
        // A null body, or a missing or blank state, yields null rather than an UNKNOWN status.
        if (body == null) {
            return null;
        }
        final String phase = body.optString("state", "").trim();
        if (phase.isEmpty()) {
            return null;
        }
        final JSONObject detail = body.optJSONObject("detail");
        return new SessionStatus(
                body.optString("sessionId", ""),
                "preparing".equals(phase) ? PREPARING : "started".equals(phase) ? STARTED
                        : "failed".equals(phase) ? FAILED : UNKNOWN,
                body.optString("stage", ""),
                body.has("waitedMs") && !body.isNull("waitedMs") ? Math.max(0L, body.optLong("waitedMs", 0L)) : -1L,
                detail == null ? 0 : detail.optInt("openingRounds", 0),
                detail == null ? 0 : detail.optInt("supplyRestarts", 0),
                detail == null ? 0 : detail.optInt("repushes", 0),
                body.optJSONObject("session"),
                body.optJSONObject("error"));
    }

    public final String describe() {
        final StringBuilder text = new StringBuilder();
        final String name;
        switch (this.state) {
            case PREPARING:
                name = "preparing";
                break;
            case STARTED:
                name = "started";
                break;
            case FAILED:
                name = "failed";
                break;
            case UNKNOWN:
                name = "unknown";
                break;
            // A state outside the four constants makes describe throw.
            default:
                throw new NullPointerException();
        }
        // Example: STARTED with stage "push", waitedMs 1200 and repushes 2 gives "state=started
        // stage=push waitedMs=1200 repushes=2". Zero counters and an empty stage are left out.
        text.append("state=").append(name);
        if (!this.stage.isEmpty()) {
            text.append(" stage=").append(this.stage);
        }
        // A waitedMs of 0 is printed; only negative values are omitted.
        if (this.waitedMs >= 0L) {
            text.append(" waitedMs=").append(this.waitedMs);
        }
        if (this.openingRounds > 0) {
            text.append(" openingRounds=").append(this.openingRounds);
        }
        if (this.supplyRestarts > 0) {
            text.append(" supplyRestarts=").append(this.supplyRestarts);
        }
        if (this.repushes > 0) {
            text.append(" repushes=").append(this.repushes);
        }
        final JSONObject problem = this.error;
        // A present error object always adds code and status, using an empty code and 0 when those
        // fields are missing.
        if (problem != null) {
            text.append(" code=").append(problem.optString("code", ""))
                    .append(" status=").append(problem.optInt("statusCode", 0));
        }
        return text.toString();
    }
}
