package app.live;

/** A process-wide switch that keeps the floating overlay hidden while it is set. */
public final class OverlayGate {
    public static volatile boolean disabled;

    private OverlayGate() {
    }
}
