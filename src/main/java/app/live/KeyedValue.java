package app.live;

/** One carry-over audio authorization of a client_ready_ack: the play id and its authorization. */
public final class KeyedValue {
    public final String playId;
    public final ServerAddress authorization;

    public KeyedValue(String playId, ServerAddress authorization) {
        this.playId = playId;
        this.authorization = authorization;
    }
}
