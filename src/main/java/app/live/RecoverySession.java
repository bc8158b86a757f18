package app.live;

/**
 * A live session saved in prefs "live_session_recovery" while it runs, so that the service can
 * reattach to it after the process was killed. Null strings become "".
 */
public final class RecoverySession {
    public final String sessionId;
    public final String deviceSessionId;
    public final String backendUrl;
    public final String merchantId;
    public final String authToken;
    public final String platform;
    public final String nickname;
    public final String scriptRunId;
    public final long sessionEpoch;
    public final long subscriberEpoch;
    public final long lastActiveMs;
    public final RecoveryOptions options;

    public RecoverySession(String sessionId, String deviceSessionId, String backendUrl, String merchantId,
                           String authToken, String platform, String nickname, String scriptRunId,
                           long sessionEpoch, long subscriberEpoch, long lastActiveMs, RecoveryOptions options) {
        this.sessionId = sessionId == null ? "" : sessionId.trim();
        this.deviceSessionId = deviceSessionId == null ? "" : deviceSessionId;
        this.backendUrl = backendUrl == null ? "" : backendUrl;
        this.merchantId = merchantId == null ? "" : merchantId;
        this.authToken = authToken == null ? "" : authToken;
        this.platform = platform == null ? "" : platform;
        this.nickname = nickname == null ? "" : nickname;
        this.scriptRunId = scriptRunId == null ? "" : scriptRunId;
        this.sessionEpoch = sessionEpoch;
        this.subscriberEpoch = subscriberEpoch;
        this.lastActiveMs = lastActiveMs;
        this.options = options;
    }
}
