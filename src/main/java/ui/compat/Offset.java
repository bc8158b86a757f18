package ui.compat;

/**
 * Two counts that travel together: on the link-import screen, the goods already read (first) and
 * the links still waiting (second) when a quick sync is offered.
 */
public final class Offset {
    public final int first;
    public final int second;

    public Offset(int first, int second) {
        this.first = first;
        this.second = second;
    }
}
