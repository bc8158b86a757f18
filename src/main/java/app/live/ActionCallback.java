/*
 * Callback interface with one no-argument method, onComplete.
 */
package app.live;

public interface ActionCallback {
    void onComplete();
}
