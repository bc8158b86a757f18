package app.live;

/**
 * One audience event that set off a spoken segment in the broadcast timeline: its kind (comment,
 * follow, like, enter), who sent it and, for a comment, its text.
 */
public final class SegmentTrigger {
    public final String kind;
    public final String nickname;
    public final String text;

    public SegmentTrigger(String kind, String nickname, String text) {
        this.kind = kind;
        this.nickname = nickname;
        this.text = text;
    }
}
