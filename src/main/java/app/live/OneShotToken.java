package app.live;

public final class OneShotToken {

    public long previousId;
    public long currentId;
    public boolean pending;
    public boolean handled;

    public OneShotToken() {
        super();
    }

    // true only once for the current id while it is still pending
    public final synchronized boolean consume(long id) {
        // Synchronized, so two callers with the current id cannot both get true. `previousId` and
        // `handled` are not touched here.
        boolean consumed = false;
        if (this.pending) {
            if (id == this.currentId) {
                this.pending = false;
                consumed = true;
            }
        }
        return consumed;
    }
}
