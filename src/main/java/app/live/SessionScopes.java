package app.live;

/**
 * The owner scope saved with a live session: the owner (backend) and the device (merchant) that
 * started it.
 */
public final class SessionScopes {
    private SessionScopes() {
    }

    public static String scopeOf(String owner, String deviceId) {
        return PendingStartRequest.normalizeOwner(owner) + "\n" + (deviceId == null ? "" : deviceId.trim());
    }

    /**
     * An empty saved scope matches nobody.
     */
    public static boolean matchesOwner(String savedScope, String owner, String deviceId) {
        return savedScope != null && !savedScope.isEmpty() && savedScope.equals(scopeOf(owner, deviceId));
    }
}
