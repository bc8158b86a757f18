/*
 * Single no-argument callback, letting callers ask an object to refresh without knowing its type.
 */
package app.live;

public interface Refreshable {
    void refresh();
}
