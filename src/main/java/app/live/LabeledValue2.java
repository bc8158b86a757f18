/*
 * Holds an immutable title and subtitle with an integer order, all fixed at construction.
 */
package app.live;

public final class LabeledValue2 {
    public final String title;
    public final String subtitle;
    public final int order;

    public LabeledValue2(int order, String title, String subtitle) {
        this.title = title;
        this.subtitle = subtitle;
        this.order = order;
    }
}
