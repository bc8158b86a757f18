/*
 * A voice-service exception that also carries two lists, neither of which is ever null.
 */
package app.live;

import java.util.Collections;
import java.util.List;

public final class ListedApiResponse extends VoiceServiceException {
    public final List items;
    public final List extras;

    public ListedApiResponse(
            int statusCode,
            String errorCode,
            String message,
            String details,
            List items,
            List extras) {
        // The third superclass argument is always passed as an empty string.
        super(
                statusCode,
                errorCode,
                "",
                message,
                details);
        // A null list becomes the shared empty list, so readers can iterate without a null check.
        this.items = items == null
                ? Collections.EMPTY_LIST
                : items;
        this.extras = extras == null
                ? Collections.EMPTY_LIST
                : extras;
    }
}
