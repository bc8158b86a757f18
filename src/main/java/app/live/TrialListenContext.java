package app.live;

import org.json.JSONObject;

/**
 * Five trimmed texts that say for whom and with what a request runs. As a live-script context they
 * are the performance mode, the host and secondary voice versions, the TTS model version and the
 * slot; a voice preview (create) keeps the backend URL, user, merchant and voice version in the
 * same places, and a device sync snapshot (kind 0) its backend URL, user, merchant and token.
 */
public final class TrialListenContext {
    public final String performanceMode;
    public final String hostVoiceProfileVersionId;
    public final String secondaryVoiceProfileVersionId;
    public final String ttsModelVersion;
    public final String liveSlotId;

    public TrialListenContext(String performanceMode, String hostVoiceProfileVersionId,
            String secondaryVoiceProfileVersionId, String ttsModelVersion, String liveSlotId) {
        this.performanceMode = trim(performanceMode);
        this.hostVoiceProfileVersionId = trim(hostVoiceProfileVersionId);
        this.secondaryVoiceProfileVersionId = trim(secondaryVoiceProfileVersionId);
        this.ttsModelVersion = trim(ttsModelVersion);
        this.liveSlotId = trim(liveSlotId);
    }

    /** A snapshot keyed by its merchant (the third text). */
    public TrialListenContext(int kind, String first, String second, String third, String fourth) {
        this(first, second, third, fourth, third);
    }

    /** A voice preview request; every part is required. */
    public static TrialListenContext create(String baseUrl, String username, String merchantId, String versionId) {
        if (trim(baseUrl).isEmpty() || trim(username).isEmpty() || trim(merchantId).isEmpty() || trim(versionId).isEmpty()) {
            throw new IllegalArgumentException("试听参数不完整。");
        }
        return new TrialListenContext(baseUrl, username, merchantId, versionId, merchantId);
    }

    /** True when a preview request belongs to this backend, user and merchant. */
    public boolean matches(String baseUrl, String username, RequestBuilder merchant) {
        return performanceMode.equals(trim(baseUrl))
                && hostVoiceProfileVersionId.equals(trim(username))
                && merchant != null
                && secondaryVoiceProfileVersionId.equals(trim((String) merchant.method));
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        MerchantLiveScriptApi.putUnchecked(json, "performanceMode", performanceMode);
        MerchantLiveScriptApi.putUnchecked(json, "hostVoiceProfileVersionId", hostVoiceProfileVersionId);
        if (!secondaryVoiceProfileVersionId.isEmpty()) {
            MerchantLiveScriptApi.putUnchecked(json, "secondaryVoiceProfileVersionId", secondaryVoiceProfileVersionId);
        }
        MerchantLiveScriptApi.putUnchecked(json, "ttsModelVersion", ttsModelVersion);
        if (!liveSlotId.isEmpty()) {
            MerchantLiveScriptApi.putUnchecked(json, "liveSlotId", liveSlotId);
        }
        return json;
    }

    static String trim(String value) {
        return value == null ? "" : value.trim();
    }
}
