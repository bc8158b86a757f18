/*
 * Callback interface taking a single boxed Integer value.
 */
package app.live;

public interface IntegerCallback {
    void onValue(Integer num);
}
