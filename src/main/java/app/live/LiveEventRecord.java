package app.live;

/**
 * A session-scoped control frame of the live socket (playback_control, audio_cancel): its session,
 * run and epochs, the control sequence and delivery watermark, and the reason code.
 */
public abstract class LiveEventRecord extends TypedError {
    public final long sessionEpoch;
    public final long subscriberEpoch;
    public final long controlSeq;
    public final long deliveryWatermark;
    public final String sessionId;
    public final String runId;
    public final String reasonCode;

    public LiveEventRecord(int schemaVersion, long sessionEpoch, long subscriberEpoch, long controlSeq, long deliveryWatermark,
                           String type, String sessionId, String runId, String reasonCode) {
        super(type, schemaVersion);
        this.sessionEpoch = sessionEpoch;
        this.subscriberEpoch = subscriberEpoch;
        this.controlSeq = controlSeq;
        this.deliveryWatermark = deliveryWatermark;
        this.sessionId = sessionId;
        this.runId = runId;
        this.reasonCode = reasonCode;
    }
}
