package app.live;

import java.util.List;

/**
 * The signed-in account from GET api/me (AuthApiClient.fetchAccount): username, tenant role, the
 * merchants the account may enter and, for a distributor admin, its distributor.
 */
public final class AccountInfo {
    public String username;
    public String tenantRole;
    public List merchants;
    public DistributorInfo distributorAdmin;
    // The go-live screen's interaction-settings sync (InteractionSession) uses the same class as
    // its context: the screen, its app-config client, the settings client and the account path.
    public Object activity;
    public Object client;
    public Object network;
    public Object account;
}
