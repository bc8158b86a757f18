/*
 * Subtype of JSONException that carries only a message, so it can be caught on its own or as any
 * JSONException.
 */
package app.live;

import org.json.JSONException;

public final class JsonFormatException extends JSONException {
    public JsonFormatException(String message) {
        super(message);
    }
}
