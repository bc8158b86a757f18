/*
 * Holds one immutable live audio slot: identifiers, timing, tags, a message and a role, with time
 * checks that all depend on the enabled flag. The short constructor builds a disabled placeholder,
 * and the full one runs each string through AudioQueue.normalize. fromSlot maps an
 * AssistantAudioPayload onto the full constructor. isExpired reads expireTime and isDeadlinePassed
 * reads deadline, and a disabled slot reports neither.
 */
package app.live;

public final class LiveSlot2 {
    public final String label;
    public final String scriptName;
    public final boolean enabled;
    public final String platform;
    public final String slotId;
    public final String note;
    public final String accountId;
    public final String state;
    public final String message;
    public final String liveId;
    public final String tertiaryTag;
    public final String streamId;
    public final String role;
    public final String primaryTag;
    public final long expireTime;
    public final long endTime;
    public final int priority;
    public final long createdTime;
    public final long deadline;
    public final long startTime;
    public final String mode;
    public final long lastUsed;
    public final long durationMs;
    public final String roomId;

    public LiveSlot2(String slotId2, String liveId2, String streamId2, String roomId2, String accountId2, String platform2) {
        // The defaults give a disabled slot with state "comment", priority 100, no expiry (0), a
        // deadline of Long.MAX_VALUE and role "host". Every other text is empty and every other
        // time is 0. Because enabled is false, isExpired, isDeadlinePassed and matches all return
        // false for it.
        this(slotId2, liveId2, streamId2, roomId2, accountId2, platform2, false, "", 0L, 0L, 0L, "comment", 100, 0L, Long.MAX_VALUE, "", 0L, "", "", "", "", 0L, "", "host");
    }

    public LiveSlot2(String slotId2, String liveId2, String streamId2, String roomId2, String accountId2, String platform2, boolean enabled2, String scriptName2, long startTime2, long endTime2, long createdTime2, String state2, int priority2, long fetchDeadline, long deadline2, String label, long durationMs2, String note, String mode2, String primaryTag2, String tertiaryTag2, long lastUsed2, String message2, String role) {
        this.slotId = AudioQueue.normalize(slotId2);
        this.liveId = AudioQueue.normalize(liveId2);
        this.streamId = AudioQueue.normalize(streamId2);
        this.roomId = AudioQueue.normalize(roomId2);
        this.accountId = AudioQueue.normalize(accountId2);
        this.platform = AudioQueue.normalize(platform2);
        this.enabled = enabled2;
        this.scriptName = AudioQueue.normalize(scriptName2);
        this.startTime = startTime2;
        this.endTime = endTime2;
        this.createdTime = createdTime2;
        this.state = AudioQueue.normalize(state2);
        this.priority = priority2;
        // The parameter named fetchDeadline lands in expireTime, which isExpired reads, while
        // deadline2 lands in deadline, which isDeadlinePassed reads.
        this.expireTime = fetchDeadline;
        this.deadline = deadline2;
        this.label = AudioQueue.normalize(label);
        this.durationMs = durationMs2;
        this.note = AudioQueue.normalize(note);
        // mode is lowercased after normalizing, using the default locale, so any comparison
        // against it must use lowercase text.
        this.mode = AudioQueue.normalize(mode2).toLowerCase();
        this.primaryTag = AudioQueue.normalize(primaryTag2);
        this.tertiaryTag = AudioQueue.normalize(tertiaryTag2);
        this.lastUsed = lastUsed2;
        this.message = AudioQueue.normalize(message2);
        // Only the exact normalized value "assistant" is kept; anything else, including an empty
        // value, becomes "host".
        this.role = !"assistant".equals(AudioQueue.normalize(role)) ? "host" : "assistant";
    }

    public final boolean hasMessage() {
        return !this.message.isEmpty();
    }

    // A non-positive deadline counts as already reached.
    public final boolean isDeadlinePassed(long currentTime) {
        // With deadline 5000, currentTime 4999 gives false and 5000 gives true. The short
        // constructor's default of Long.MAX_VALUE is never reached by a real clock.
        return this.enabled && (this.deadline <= 0L || currentTime >= this.deadline);
    }

    public final boolean isIdle() {
        return this.state.startsWith("idle_");
    }

    public final boolean matches(String liveId, String queueId, long startTime, long endTime) {
        // queueId is compared with scriptName. All five conditions must hold and both times must
        // match exactly, so a slot with the same ids but a shifted time window does not match.
        return this.enabled && this.liveId.equals(liveId) && this.scriptName.equals(queueId) && this.startTime == startTime && this.endTime == endTime;
    }

    public final boolean isExpired(long currentTime) {
        // Unlike isDeadlinePassed, an expireTime of 0 or below means the slot never expires. With
        // expireTime 5000, a currentTime of 5000 already counts as expired.
        return this.enabled && this.expireTime > 0 && currentTime >= this.expireTime;
    }

    /**
     * The result is always enabled. The three timestamps go through parseTimestamp, and
     * slot.audioAuth must not be null. The optional deadlineAt is the expiry (0: none); the
     * required expiresAt is the deadline, which a frame without it has already passed.
     */
    public static LiveSlot2 fromSlot(AssistantAudioPayload slot, String platform) {
        ServerAddress settings = slot.audioAuth;
        // Arguments are positional against the full constructor. audioId, sessionId, platform,
        // userName and content fill slotId, liveId, streamId, roomId and accountId. The platform
        // argument, not slot.platform, becomes the platform field. settings.primary and
        // settings.secondary become primaryTag and tertiaryTag, and the parsed settings.tertiary
        // becomes lastUsed.
        return new LiveSlot2(slot.audioId, slot.sessionId, slot.platform, slot.userName, slot.content, platform, true, slot.runId, slot.sessionEpoch, slot.subscriberEpoch, slot.deliverySeq, slot.sourceKind, slot.priority, AudioQueue.parseTimestamp(slot.deadline), AudioQueue.parseTimestamp(slot.expiresAt), slot.audioUrl, slot.durationMs, slot.contentType, slot.checksumSha256, settings.primary, settings.secondary, AudioQueue.parseTimestamp(settings.tertiary), slot.taskId, slot.voiceRole);
    }
}
