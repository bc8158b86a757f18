package app.live;

/**
 * One live-room event waiting to be answered: who sent it, what it says and the reply planned for
 * it. ViewUtils.enqueue decides whether and where it enters the reply queue.
 */
public final class QueueItem {
    public final String messageId;
    public final String replyKey;
    public final String roomId;
    public final String userId;
    public final String userName;
    public final String content;
    public final String type;
    public final String source;
    public final String replyText;
    public final String voiceId;
    /** Comments are ranked by it, highest first. */
    public final int priority;
    /** Priority items (not ranked comments) go to the tail and are capped separately. */
    public final boolean urgent;
    public final long receivedAt;
    /** 0 means the item never expires. */
    public final long expiresAt;
    /** How long after receivedAt the item is too old to answer; 0 means no limit. */
    public final long maxAgeMs;

    public QueueItem(String messageId, String replyKey, String roomId, String userId, String userName, String content,
                     String type, String source, String replyText, String voiceId, int priority, boolean urgent,
                     long receivedAt, long expiresAt, long maxAgeMs) {
        this.messageId = messageId;
        this.replyKey = replyKey == null ? "" : replyKey;
        this.roomId = roomId;
        this.userId = userId;
        this.userName = userName;
        this.content = content == null ? "" : content;
        this.type = type;
        this.source = source;
        this.replyText = replyText;
        this.voiceId = voiceId;
        this.priority = priority;
        this.urgent = urgent;
        this.receivedAt = receivedAt;
        this.expiresAt = expiresAt;
        this.maxAgeMs = maxAgeMs;
    }

    public boolean needsReply() {
        return !replyKey.isEmpty();
    }

    public boolean isPriority() {
        return urgent;
    }

    public boolean isExpired(long now) {
        return expiresAt > 0L && now >= expiresAt;
    }

    public boolean isStale(long now) {
        return maxAgeMs > 0L && now - receivedAt > maxAgeMs;
    }

    /**
     * Mode 1 keeps only items that contain one of the words, any other mode drops them. Items from
     * a listed user, or with a priority below level, never pass.
     */
    public boolean matchesFilter(java.util.List<String> words, java.util.List<String> users, int level, int mode) {
        if (users != null && users.contains(userId) || priority < level) {
            return false;
        }
        boolean hit = false;
        if (words != null) {
            for (String word : words) {
                if (word != null && !word.isEmpty() && content.contains(word)) {
                    hit = true;
                    break;
                }
            }
        }
        return mode == 1 ? hit : !hit;
    }
}
