package app.live;

/** An "accepted" frame: the server accepted the terminal receipt of this play id. */
public final class AcceptedResult extends TypedError {
    public final String playId;
    public final String id;

    public AcceptedResult(String playId, int schemaVersion) {
        super("accepted", schemaVersion);
        this.playId = playId;
        this.id = playId;
    }
}
