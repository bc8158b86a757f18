package app.live;

import org.json.JSONException;

/** GET health answered, but its status is not "ok". */
public final class HealthNotOkException extends JSONException {
    public HealthNotOkException(String message) {
        super(message);
    }
}
