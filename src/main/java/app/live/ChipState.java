package app.live;

/**
 * How a status chip is drawn: its label and its kind (1 accent, 2 plain, 3 muted and not
 * clickable).
 */
public final class ChipState {
    public final String label;
    public final int kind;

    public ChipState(String label, int kind) {
        this.label = label;
        this.kind = kind;
    }
}
