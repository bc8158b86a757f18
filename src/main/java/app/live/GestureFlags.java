/*
 * Holds the state of one touch gesture: the down coordinates, several flags, and a non-negative
 * minimum value fixed at construction.
 */
package app.live;

public final class GestureFlags {
    public final float minValue;
    public boolean dismissArmed;
    public boolean startedInEditor;
    public boolean moved;
    public boolean multiTouch;
    public boolean dismissedOnMove;
    public float downX;
    public float downY;

    public GestureFlags(float value) {
        // Negative input is clamped, so -4 becomes 0.
        minValue = Math.max(0f, value);
    }

    /**
     * Clears only the flags; downX and downY keep their last values.
     */
    public final void reset() {
        dismissArmed = false;
        startedInEditor = false;
        moved = false;
        multiTouch = false;
        dismissedOnMove = false;
    }
}
