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
}
