package app.live;

/**
 * A "playback_receipt_ack" frame: the server's answer to one playback receipt, with the state it
 * recorded and whether it was accepted, a duplicate or stale.
 */
public final class PlaybackReceiptAckPayload extends TypedError {
    public final String receiptId;
    public final String audioEventId;
    public final String state;
    public final boolean accepted;
    public final boolean duplicate;
    public final boolean stale;

    public PlaybackReceiptAckPayload(int schemaVersion, String receiptId, String audioEventId, String state,
                                     boolean accepted, boolean duplicate, boolean stale) {
        super("playback_receipt_ack", schemaVersion);
        this.receiptId = receiptId;
        this.audioEventId = audioEventId;
        this.state = state;
        this.accepted = accepted;
        this.duplicate = duplicate;
        this.stale = stale;
    }
}
