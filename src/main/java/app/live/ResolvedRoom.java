package app.live;

/** A Douyin live link resolved by the backend: the room's webRid, its owner and its details. */
public final class ResolvedRoom {
    public final String webRid;
    public final String ownerNickname;
    public final RoomDetails details;

    public ResolvedRoom(String webRid, String ownerNickname, RoomDetails details) {
        this.webRid = webRid;
        this.ownerNickname = ownerNickname;
        this.details = details;
    }
}
