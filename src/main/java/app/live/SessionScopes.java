package app.live;

/**
 * The owner scope saved with a live session: the owner (backend) and the device (merchant) that
 * started it, joined by a newline.
 */
public final class SessionScopes {
    private SessionScopes() {
    }

    /**
     * An empty saved scope matches nobody.
     */
    public static boolean matchesOwner(String savedScope, String owner, String deviceId) {
        String scope = PendingStartRequest.normalizeOwner(owner) + "\n" + (deviceId == null ? "" : deviceId.trim());
        return savedScope != null && !savedScope.isEmpty() && savedScope.equals(scope);
    }
}
