package app.live;

/**
 * The ledger's record of one reply key: the event it was made for and how far its reply got.
 */
public final class ReplyRecord {
    public final String key;
    public final String roomId;
    public final String userId;
    public final String userName;
    public final String content;
    public final String messageId;
    public final long receivedAt;
    public final String source;
    public final String replyText;
    public final String voiceId;
    public boolean pending;
    public boolean done;
    public boolean exhausted;
    public String status = "";
    public String error = "";

    public ReplyRecord(String key, String roomId, String userId, String userName, String content, String messageId,
                       long receivedAt, String source, String replyText, String voiceId) {
        this.key = key;
        this.roomId = roomId;
        this.userId = userId;
        this.userName = userName;
        this.content = content;
        this.messageId = messageId;
        this.receivedAt = receivedAt;
        this.source = source;
        this.replyText = replyText;
        this.voiceId = voiceId;
    }

    /**
     * Only the event the record was made for may use it again.
     */
    public boolean accepts(QueueItem item) {
        return messageId != null && messageId.equals(item.messageId);
    }
}
