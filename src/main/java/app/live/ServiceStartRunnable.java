/*
 * A runnable that starts a session on the foreground service. It uses the values captured at
 * construction plus the intent's backend_url and live_url extras. While startSession runs, the
 * service's activeSessionId holds the trimmed session id. The finally block resets it to an empty
 * string even if starting throws.
 */
package app.live;

import android.content.Intent;

import com.obtaza.ailive.AssistantForegroundService;

public final class ServiceStartRunnable implements Runnable {
    public final AssistantForegroundService service;
    public final String sessionId;
    public final Intent intent;
    public final String urlOverride;
    public final String defaultLiveUrl;
    public final String defaultBackendUrl;
    public final int flags;
    public final String tag;
    public final String source;
    public final long startTime;
    public final long endTime;

    public ServiceStartRunnable(AssistantForegroundService service, String sessionId,
                                Intent intent,
                                String urlOverride, String defaultLiveUrl,
                                String defaultBackendUrl,
                                int flags, String tag, String source, long startTime, long endTime) {
        this.service = service;
        this.sessionId = sessionId;
        this.intent = intent;
        this.urlOverride = urlOverride;
        this.defaultLiveUrl = defaultLiveUrl;
        this.defaultBackendUrl = defaultBackendUrl;
        this.flags = flags;
        this.tag = tag;
        this.source = source;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    @Override
    public final void run() {
        Intent intentVal = this.intent;
        String backendIntentRaw = intentVal.getStringExtra("backend_url");
        String audioIntentRaw = intentVal.getStringExtra("live_url");
        String url = this.urlOverride;
        // the defaults are only passed on when no override url is given
        String defaultLiveUrlF;
        String urlF;
        // A blank override such as "  " counts as missing, so the defaults are used. The override
        // itself is still passed to startSession exactly as given.
        if (url != null && !url.trim().isEmpty()) {
            defaultLiveUrlF = null;
        } else {
            defaultLiveUrlF = this.defaultLiveUrl;
        }
        if (url != null && !url.trim().isEmpty()) {
            urlF = null;
        } else {
            urlF = this.defaultBackendUrl;
        }

        String sessionIdLocal = this.sessionId;
        // A null session id becomes "", so trim never sees null.
        if (sessionIdLocal == null) {
            sessionIdLocal = "";
        }
        AssistantForegroundService service = this.service;
        String trimmed = sessionIdLocal.trim();
        service.activeSessionId = trimmed;
        try {
            AssistantForegroundService service2 = this.service;
            service2.startSession(backendIntentRaw, audioIntentRaw, defaultLiveUrlF, urlF, this.flags, url,
                    this.tag, this.source, this.startTime, this.endTime);
        } finally {
            AssistantForegroundService svc = this.service;
            svc.activeSessionId = "";
        }
    }
}
