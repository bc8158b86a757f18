package app.live;

/**
 * Ties a player callback to the item and player instance it was registered for. The callback is
 * current only while the item still carries that player instance id.
 */
public final class MatchRequest {
    public final String text;
    public final GaplessTrack item;
    public final int kind;
    public final String ownerName;

    public MatchRequest(String playerInstanceId, GaplessTrack item, int kind) {
        this.text = playerInstanceId == null ? "" : playerInstanceId.trim();
        this.item = item;
        this.kind = kind;
        this.ownerName = item == null ? "" : item.token;
    }

    public boolean matches() {
        return item != null && text.equals(item.sessionId);
    }
}
