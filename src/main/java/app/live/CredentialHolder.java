/*
 * Immutable record of a SyncSnapshot, an enabled flag, and a key and a name that both pass through
 * DraftRecoveryStore.trimOrEmpty when built.
 */
package app.live;

public final class CredentialHolder {
    public final boolean enabled;
    public final String key;
    public final String name;
    public final SyncSnapshot source;

    public CredentialHolder(String str, SyncSnapshot syncSnapshot, String str2, boolean z) {
        this.key = DraftRecoveryStore.trimOrEmpty(str);
        this.source = syncSnapshot;
        this.name = DraftRecoveryStore.trimOrEmpty(str2);
        this.enabled = z;
    }
}
