package app.live;

import org.json.JSONException;
import org.json.JSONObject;

/** The details of a resolved Douyin live room: its title, and the backend's verdict on the link (linkCheck). */
public final class RoomDetails {
    public final String title;
    public final LinkCheckResult linkCheck;

    public RoomDetails(String title, LinkCheckResult linkCheck) {
        this.title = title == null ? "" : title.trim();
        this.linkCheck = linkCheck;
    }

    public static RoomDetails parse(String body) throws JSONException {
        return new RoomDetails(LiveSessionClient.toJsonObject(body).optString("title", ""), LinkCheckResult.parseJson(body));
    }
}
