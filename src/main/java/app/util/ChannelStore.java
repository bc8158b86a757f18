package app.util;

/**
 * Outcome of a device resume (ErrorCodes.resumeOrWait) and similar one-shot results: handled when
 * the session was renewed, otherwise the decision (a RetryDecision) that says what failed.
 */
public final class ChannelStore {
    public final Object decision;
    public final boolean handled;

    public ChannelStore(Object decision, boolean handled) {
        this.decision = decision;
        this.handled = handled;
    }

    public static ChannelStore of(Object decision) {
        return new ChannelStore(decision, false);
    }

    public static ChannelStore ok() {
        return new ChannelStore(null, true);
    }
}
