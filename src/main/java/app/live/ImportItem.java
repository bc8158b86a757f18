package app.live;

/**
 * One link row of the import progress screen: kind 1 read, 2 reading, 3 waiting, 4 failed; its
 * label, the status detail (read, reading, waiting) or the failure hint, and whether it offers a
 * retry.
 */
public final class ImportItem {
    public final int kind;
    public final String label;
    public final String detail;
    public final String hint;
    public final boolean hasAction;

    public ImportItem(int kind, String label, String detail, String hint, boolean hasAction) {
        this.kind = kind;
        this.label = label;
        this.detail = detail;
        this.hint = hint;
        this.hasAction = hasAction;
    }
}
