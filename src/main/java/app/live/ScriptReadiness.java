package app.live;

/**
 * Whether a live slot's host and assistant voices and its scripts are ready, as the backend
 * reports it (LiveHelpers.parseScriptReadiness).
 */
public final class ScriptReadiness {
    public final String hostVersionId;
    public final String hostLabel;
    public final String assistantVersionId;
    public final String assistantLabel;
    public final boolean hostReady;
    public final boolean assistantReady;
    public final boolean scriptsReady;
    public final String eligibilityPinsFingerprint;
    public final boolean startEligibilityLoaded;
    public final boolean startEligible;
    public final String startEligibilityDetail;
    public final String performanceMode;
    public final String slotKind;
    public final String slotTitle;
    public final int scriptCharCount;
    public final String slotOrigin;

    public ScriptReadiness(String hostVersionId, String hostLabel, String assistantVersionId, String assistantLabel,
            boolean hostReady, boolean assistantReady, boolean scriptsReady, String eligibilityPinsFingerprint,
            boolean startEligibilityLoaded, boolean startEligible, String startEligibilityDetail,
            String performanceMode, String slotKind, String slotTitle, int scriptCharCount, String slotOrigin) {
        this.hostVersionId = hostVersionId;
        this.hostLabel = hostLabel;
        this.assistantVersionId = assistantVersionId;
        this.assistantLabel = assistantLabel;
        this.hostReady = hostReady;
        this.assistantReady = assistantReady;
        this.scriptsReady = scriptsReady;
        this.eligibilityPinsFingerprint = eligibilityPinsFingerprint;
        this.startEligibilityLoaded = startEligibilityLoaded;
        this.startEligible = startEligible;
        this.startEligibilityDetail = startEligibilityDetail;
        this.performanceMode = performanceMode;
        this.slotKind = slotKind;
        this.slotTitle = slotTitle;
        this.scriptCharCount = scriptCharCount;
        this.slotOrigin = slotOrigin;
    }
}
