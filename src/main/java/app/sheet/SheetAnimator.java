package app.sheet;

import app.live.ListUtils;

import java.util.ArrayList;

/**
 * Holds a label, a copy of the items, a flag and a state.
 */
public final class SheetAnimator {
    public final int kind;
    public final Object behavior;
    public final Object callback;
    public boolean posted;
    public int pendingState;

    public SheetAnimator(String label, ArrayList items, boolean posted, int pendingState) {
        this.kind = 1;
        this.callback = label;
        this.behavior = ListUtils.copyOf(items);
        this.posted = posted;
        this.pendingState = pendingState;
    }
}
