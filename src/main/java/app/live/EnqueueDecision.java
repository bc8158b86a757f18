package app.live;

/**
 * What one alert check asks for: raise the alert, vibrate, clear it, and whether the watched
 * value changed. NONE is returned when nothing changed.
 */
public final class EnqueueDecision {
    public static final EnqueueDecision NONE = new EnqueueDecision(false, false, false, false);

    public final boolean raise;
    public final boolean vibrate;
    public final boolean clear;
    public final boolean changed;

    public EnqueueDecision(boolean raise, boolean vibrate, boolean clear, boolean changed) {
        this.raise = raise;
        this.vibrate = vibrate;
        this.clear = clear;
        this.changed = changed;
    }
}
