package app.live;

/**
 * The signed-in merchant account as the go-live screen sees it: whether its access is enabled,
 * expired or suspended, its role and the features the app config turns on.
 */
public final class AccountProfile {
    public final boolean enabled;
    public final boolean expired;
    public final boolean suspended;
    public final boolean member;
    public final boolean admin;
    public final FeatureSet features;

    public AccountProfile(boolean enabled, boolean expired, boolean suspended, boolean member, boolean admin,
            FeatureSet features) {
        this.enabled = enabled;
        this.expired = expired;
        this.suspended = suspended;
        this.member = member;
        this.admin = admin;
        this.features = features;
    }
}
