/*
 * Declares a single cancel() hook for work that can be stopped.
 */
package app.live;

public interface Cancellable {
    void cancel();
}
