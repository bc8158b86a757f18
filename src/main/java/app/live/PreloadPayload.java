package app.live;

/**
 * A "preload" frame of the live socket (PayloadParser): one audio item the gapless engine fetches
 * ahead of its turn, with its ids, epochs, file, authorization and playback window.
 */
public final class PreloadPayload extends TypedError {
    public final String sessionId;
    public final String runId;
    public final long sessionEpoch;
    public final long subscriberEpoch;
    public final String itemId;
    public final String playId;
    public final String audioUrl;
    public final String checksum;
    public final long sequence;
    public final long fence;
    public final long ttlMs;
    public final long durationMs;
    public final String replyText;
    public final String sourceComment;
    public final String sourceUserName;
    public final String sourcePlatform;
    public final String sourceKind;
    public final int priority;
    public final String contentType;
    public final String cancellationGroup;
    public final ServerAddress audioAuth;
    public final SessionSettings sessionSettings;
    public final String voiceRole;
    public int openingRunwaySize;
    public boolean insertAfterCurrent;
    public String playbackClass = "";
    public long playbackNotBefore;
    public long playbackValidUntil;

    public PreloadPayload(int schemaVersion, String sessionId, String runId, long sessionEpoch, long subscriberEpoch,
                          String itemId, String playId, String audioUrl, String checksum, long sequence, long fence,
                          long ttlMs, long durationMs, String replyText, String sourceComment, String sourceUserName,
                          String sourcePlatform, String sourceKind, int priority, String contentType,
                          String cancellationGroup, ServerAddress audioAuth, SessionSettings sessionSettings,
                          String voiceRole) {
        super("preload", schemaVersion);
        this.sessionId = sessionId;
        this.runId = runId;
        this.sessionEpoch = sessionEpoch;
        this.subscriberEpoch = subscriberEpoch;
        this.itemId = itemId;
        this.playId = playId;
        this.audioUrl = audioUrl;
        this.checksum = checksum;
        this.sequence = sequence;
        this.fence = fence;
        this.ttlMs = ttlMs;
        this.durationMs = durationMs;
        this.replyText = replyText;
        this.sourceComment = sourceComment;
        this.sourceUserName = sourceUserName;
        this.sourcePlatform = sourcePlatform;
        this.sourceKind = sourceKind;
        this.priority = priority;
        this.contentType = contentType;
        this.cancellationGroup = cancellationGroup;
        this.audioAuth = audioAuth;
        this.sessionSettings = sessionSettings;
        this.voiceRole = voiceRole;
    }
}
