package app.live;

/**
 * The keep-alive (battery optimization) gate before going live. Once the merchant overrides it,
 * it stays open for the process; exit reports tell whether it was overridden.
 */
public final class KeepAliveGate {
    public static volatile boolean overridden;
}
