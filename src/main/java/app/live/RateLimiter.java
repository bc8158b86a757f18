package app.live;

/**
 * Sorts a runtime snapshot into a session phase: 1 is outside a live session (no snapshot, or an
 * idle, stopped, blocked or failed state), 2 is inside one.
 */
public final class RateLimiter {
    private RateLimiter() {
    }

    public static int sessionPhase(ChannelConfig state) {
        return state == null || ViewUtils.isTerminalState(state.name) ? 1 : 2;
    }
}
