package app.live;

/**
 * One version of a voice profile: a preset ("synthetic_reference") or the merchant's own cloned
 * voice ("user_uploaded"). Slots and previews refer to a voice by this version id.
 */
public final class CloneVoice {
    public final String id;
    public final String voiceProfileId;
    public final String sourceType;
    public final int version;
    public final String consentStatus;
    public final int cacheGeneration;
    public final String createdAt;
    public final String category;
    public final int catalogOrder;

    public CloneVoice(String id, String voiceProfileId, String sourceType, int version, String consentStatus,
            int cacheGeneration, String createdAt, String category, int catalogOrder) {
        this.id = id;
        this.voiceProfileId = voiceProfileId;
        this.sourceType = sourceType;
        this.version = version;
        this.consentStatus = consentStatus;
        this.cacheGeneration = cacheGeneration;
        this.createdAt = createdAt;
        this.category = category;
        this.catalogOrder = catalogOrder;
    }

    /** Can be chosen: only a version whose speaker consent was revoked cannot. */
    public boolean isUsable() {
        return !"revoked".equals(consentStatus);
    }

    /** The merchant's own cloned voice, not a preset. */
    public boolean isClone() {
        return "user_uploaded".equals(sourceType);
    }
}
