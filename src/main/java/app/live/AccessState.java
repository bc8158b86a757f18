package app.live;

/** What an account may do now: whether access is allowed, whether it is suspended, its role and its features. */
public final class AccessState {
    public final boolean allowed;
    public final boolean suspended;
    /** Member or admin of the merchant. */
    public final boolean member;
    public final Object features;

    public AccessState(boolean allowed, boolean suspended, boolean member, Object features) {
        this.allowed = allowed;
        this.suspended = suspended;
        this.member = member;
        this.features = features;
    }
}
