package app.live;

/**
 * Holds per-gesture state. reset clears only the mode flags and keeps the start point and
 * minValue.
 */
public final class GestureFlags {
    public final float minValue;
    public boolean tracking;
    public boolean swiping;
    public boolean pinching;
    public boolean dragging;
    public boolean scrolling;
    public float startX;
    public float startY;

    public GestureFlags(float value) {
        // Negative values are clamped to 0.
        minValue = Math.max(0f, value);
    }

    public final void reset() {
        tracking = false;
        swiping = false;
        pinching = false;
        dragging = false;
        scrolling = false;
    }
}
