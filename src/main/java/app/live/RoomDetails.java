package app.live;

import org.json.JSONException;
import org.json.JSONObject;

/** The details of a resolved Douyin live room that the go-live screen shows: its title. */
public final class RoomDetails {
    public final String title;

    public RoomDetails(String title) {
        this.title = title == null ? "" : title.trim();
    }

    public static RoomDetails parse(String body) throws JSONException {
        return new RoomDetails(LiveSessionClient.toJsonObject(body).optString("title", ""));
    }
}
