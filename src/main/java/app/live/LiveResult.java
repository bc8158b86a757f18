package app.live;

/**
 * A live session as the backend returns it: ids, status, epochs, readiness, settlement and the
 * go-live state of a start that is still being prepared.
 */
public final class LiveResult {
    public final String sessionId;
    public final String status;
    public final String adapterStatus;
    public final String runId;
    public final long sessionEpoch;
    public final long subscriberEpoch;
    public final boolean outputPaused;
    public final String knowledge;
    public final String voice;
    public final String telemetry;
    public final String activation;
    public final SessionSettlement settlement;
    public final String reasonCode;
    public final SessionStatus goLiveState;

    public LiveResult(String sessionId, String status, String adapterStatus, String runId, long sessionEpoch,
                      long subscriberEpoch, boolean outputPaused, String knowledge, String voice, String telemetry,
                      String activation, SessionSettlement settlement, String reasonCode, SessionStatus goLiveState) {
        this.sessionId = sessionId;
        this.status = status;
        this.adapterStatus = adapterStatus;
        this.runId = runId;
        this.sessionEpoch = sessionEpoch;
        this.subscriberEpoch = subscriberEpoch;
        this.outputPaused = outputPaused;
        this.knowledge = knowledge;
        this.voice = voice;
        this.telemetry = telemetry;
        this.activation = activation;
        this.settlement = settlement;
        this.reasonCode = reasonCode;
        this.goLiveState = goLiveState;
    }
}
