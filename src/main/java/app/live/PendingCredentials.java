package app.live;

/**
 * The parsed api/app-config answer (ApiClient.fetchAppConfig). Field names are the ones its
 * readers use: qrContent is the contact, cooldown the signup trial, config the link-import
 * settings, enabled and forceUpdate the AI-script enabled and free flags, syncOptions the welcome
 * prompts.
 */
public final class PendingCredentials {
    public final DistributorInfo qrContent;
    public final String termsVersion;
    public final String privacyVersion;
    public final SignupLiveTrial cooldown;
    public final LinkImportConfig config;
    public final boolean interactionEnabled;
    public final boolean enabled;
    public final boolean forceUpdate;
    public final SyncOptions syncOptions;

    public PendingCredentials(DistributorInfo contact, String termsVersion, String privacyVersion,
            SignupLiveTrial signupTrial, LinkImportConfig linkImport, boolean interactionUploadEnabled,
            boolean aiScriptEnabled, boolean aiScriptFree, SyncOptions welcomePrompts) {
        this.qrContent = contact;
        this.termsVersion = termsVersion;
        this.privacyVersion = privacyVersion;
        this.cooldown = signupTrial;
        this.config = linkImport;
        this.interactionEnabled = interactionUploadEnabled;
        this.enabled = aiScriptEnabled;
        this.forceUpdate = aiScriptFree;
        this.syncOptions = welcomePrompts;
    }
}
