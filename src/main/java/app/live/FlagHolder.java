/*
 * A mutable box around one boolean, so several holders of the reference share one flag.
 */
package app.live;

public final class FlagHolder {
    public boolean flag;
}
