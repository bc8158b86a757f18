package app.dispatch;

import com.obtaza.ailive.AssistantForegroundService;

/**
 * The context of one merchant-intent sync (pause or resume output, RetryScheduler and
 * IntentSyncTask): the service, the session generation and the token it was started with. A sync
 * only posts while that generation is current and the service still holds the same token.
 */
public final class JsonBodies {
    public final AssistantForegroundService service;
    public final int sessionId;
    public final String token;

    public JsonBodies(AssistantForegroundService service, int sessionId, String token) {
        this.service = service;
        this.sessionId = sessionId;
        this.token = token;
    }
}
