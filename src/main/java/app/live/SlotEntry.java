/*
 * Immutable index, title and detail triple with no checks on its values.
 */
package app.live;

public final class SlotEntry {

    public final int index;

    public final String title;

    public final String detail;

    public SlotEntry(int index, String title, String detail) {
        this.title = title;
        this.detail = detail;
        this.index = index;
    }
}
