/*
 * A mutable holder of two flags, two counters and two untyped slots.
 */
package app.live;

public final class ViewState {
    public boolean isActive;
    public boolean isPending;
    public int count;
    public int index;
    public Object first;
    public Object second;
}
