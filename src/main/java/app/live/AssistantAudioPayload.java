package app.live;

/**
 * An "assistant_audio" frame of the live socket (PayloadParser): one spoken reply with the comment
 * it answers, its audio file, delivery order, validity and audio authorization.
 */
public final class AssistantAudioPayload extends TypedError {
    public final String sessionId;
    public final String platform;
    public final String userName;
    public final String content;
    public final String replyText;
    public final String audioUrl;
    public final long durationMs;
    public final String timestamp;
    public final String runId;
    public final long sessionEpoch;
    public final long subscriberEpoch;
    public final long deliverySeq;
    public final String taskId;
    public final String audioId;
    public final String sourceKind;
    public final int priority;
    public final String deadline;
    public final String expiresAt;
    public final String contentType;
    public final String checksumSha256;
    public final String cancellationGroup;
    public final ServerAddress audioAuth;
    public final String voiceRole;

    public AssistantAudioPayload(int schemaVersion, String sessionId, String platform, String userName, String content,
                                 String replyText, String audioUrl, long durationMs, String timestamp, String runId,
                                 long sessionEpoch, long subscriberEpoch, long deliverySeq, String taskId, String audioId,
                                 String sourceKind, int priority, String deadline, String expiresAt, String contentType,
                                 String checksumSha256, String cancellationGroup, ServerAddress audioAuth, String voiceRole) {
        super("assistant_audio", schemaVersion);
        this.sessionId = sessionId;
        this.platform = platform;
        this.userName = userName;
        this.content = content;
        this.replyText = replyText;
        this.audioUrl = audioUrl;
        this.durationMs = durationMs;
        this.timestamp = timestamp;
        this.runId = runId;
        this.sessionEpoch = sessionEpoch;
        this.subscriberEpoch = subscriberEpoch;
        this.deliverySeq = deliverySeq;
        this.taskId = taskId;
        this.audioId = audioId;
        this.sourceKind = sourceKind;
        this.priority = priority;
        this.deadline = deadline;
        this.expiresAt = expiresAt;
        this.contentType = contentType;
        this.checksumSha256 = checksumSha256;
        this.cancellationGroup = cancellationGroup;
        this.audioAuth = audioAuth;
        this.voiceRole = voiceRole;
    }
}
