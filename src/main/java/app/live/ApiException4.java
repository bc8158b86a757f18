/*
 * Carries an API failure: its HTTP status, error code, reason, message and optional JSON details.
 * fromJson builds one from a response body, and isNetworkError picks out failures that never got
 * an HTTP status.
 */
package app.live;

public final class ApiException4 extends Exception {
    public final int status;
    public final String code;
    public final String reason;
    public final org.json.JSONObject details;

    public ApiException4(int status, String code, String reason, String message,
            org.json.JSONObject details) {
        // A null message, code or reason becomes an empty string, so callers can compare these
        // fields without null checks; details may still be null.
        super(message == null ? "" : message);
        this.status = status;
        this.code = code == null ? "" : code;
        this.reason = reason == null ? "" : reason;
        this.details = details;
    }

    public static ApiException4 fromJson(int status, org.json.JSONObject root) {
        // Reads from a nested "error" object when there is one, otherwise from the root. For
        // example, {"error":{"code":"X"}} and {"code":"X"} both give code X, and a missing code
        // gives REQUEST_FAILED.
        org.json.JSONObject object = root.optJSONObject("error");
        if (object == null) {
            object = root;
        }
        return new ApiException4(
                status,
                object.optString("code", "REQUEST_FAILED"),
                object.optString("reason", ""),
                object.optString("message", "").trim(),
                object.optJSONObject("details"));
    }

    public boolean isNetworkError() {
        // Both tests must pass: a status of 0 or below marks a missing HTTP response, so
        // NETWORK_ERROR with status 500 returns false.
        return status <= 0 && "NETWORK_ERROR".equals(code);
    }
}
