package app.live;

/** Three ints handed around together, e.g. a badge's text resource, tone and order. */
public final class TripleInt {
    public final int first;
    public final int second;
    public final int third;

    public TripleInt(int first, int second, int third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
