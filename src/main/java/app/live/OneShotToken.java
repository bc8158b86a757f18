package app.live;

public final class OneShotToken {

    public long startedAt;
    public long expectedStamp;
    public boolean armed;
    public boolean pending;

    public OneShotToken() {
        super();
    }

    // true only once for the current id while it is still armed
    public final synchronized boolean consume(long id) {
        // Synchronized, so two callers with the current id cannot both get true. `startedAt` and
        // `pending` are not touched here.
        boolean consumed = false;
        if (this.armed) {
            if (id == this.expectedStamp) {
                this.armed = false;
                consumed = true;
            }
        }
        return consumed;
    }
}
