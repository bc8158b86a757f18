package app.live;

/** One voice profile of a merchant: its id, the name shown, its provider and state. */
public final class VoiceAlias {
    public final String id;
    public final String displayName;
    public final String providerId;
    public final String status;
    public final String createdAt;

    public VoiceAlias(String id, String displayName, String providerId, String status, String createdAt) {
        this.id = id;
        this.displayName = displayName;
        this.providerId = providerId;
        this.status = status;
        this.createdAt = createdAt;
    }
}
