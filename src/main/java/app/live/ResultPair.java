package app.live;

/** Two results of one request: a number first (null when there is none) and an object second. */
public final class ResultPair {
    public final Long first;
    public final Object second;

    public ResultPair(Long first, Object second) {
        this.first = first;
        this.second = second;
    }
}
