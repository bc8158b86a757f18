package app.live;

import com.obtaza.ailive.AssistantForegroundService;

import java.util.Collections;
import java.util.LinkedHashMap;

/**
 * Playback diagnostics of the live session: playback events go into one EventLog, and a failure
 * or the end of the session sends a pack of the recent events to the backend (ActionTask kind 1).
 */
public final class PlaybackDiagnostics {
    public static final EventLog EVENTS = new EventLog();
    public static volatile ApiClient2 client;
    /** The uploads run on their own low-priority thread. */
    static final java.util.concurrent.ScheduledExecutorService UPLOADS =
            java.util.concurrent.Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory(8));

    private PlaybackDiagnostics() {
    }

    /** Binds the uploads to the service's backend and starts a fresh log for the session. */
    public static void start(AssistantForegroundService service, String sessionId) {
        client = new ApiClient2(new ContextHolder(service.getApplicationContext()), new ForegroundStatusSupplier(service),
                service.httpClient, UPLOADS);
        synchronized (EVENTS) {
            EVENTS.setSessionId(sessionId);
        }
    }

    public static void record(String name, String tag) {
        synchronized (EVENTS) {
            EVENTS.recordEvent(System.currentTimeMillis(), name, EventLog.sanitizeTag(tag), Collections.emptyMap());
        }
    }

    public static void recordError(String stage) {
        record("player_error", stage);
    }

    /** Sends a pack when the log allows one (same session, rate and count limits). */
    public static void trigger(String sessionId, String trigger, String tag) {
        ApiClient2 api = client;
        if (api == null) return;
        long now = System.currentTimeMillis();
        EventPackRequest pack;
        synchronized (EVENTS) {
            pack = EVENTS.tryCreatePack(now, now, sessionId, trigger, tag, new PlaybackAttemptLedger(0, new LinkedHashMap<>()));
        }
        if (pack != null) {
            api.scheduler.execute(new ActionTask(api, EVENTS, pack, 1));
        }
    }
}
