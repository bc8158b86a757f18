/*
 * Holds the parsed outcome of applying replies, namely three account lists and a non-negative
 * live-session count, built from a response body by fromJson.
 */
package app.live;

import java.util.ArrayList;

import org.json.JSONObject;

public final class ApplyRepliesResult {
    public final ArrayList<LabelSet> added;
    public final ArrayList<LabelSet> alreadyPresent;
    public final ArrayList<LabelSet> entries;
    public final int appliedToLiveSessions;
    public ApplyRepliesResult(ArrayList<LabelSet> added,
                       ArrayList<LabelSet> alreadyPresent,
                       ArrayList<LabelSet> entries,
                       int appliedToLiveSessions) {
        this.added = added;
        this.alreadyPresent = alreadyPresent;
        this.entries = entries;
        this.appliedToLiveSessions = appliedToLiveSessions;
    }

    public static ApplyRepliesResult fromJson(JSONObject body) {
        // optJSONArray gives null for a missing or non-array key, so an absent list reaches
        // parseAccounts as null.
        ArrayList<LabelSet> added = ChannelSelection.parseAccounts(body.optJSONArray("added"));
        ArrayList<LabelSet> alreadyPresent = ChannelSelection.parseAccounts(body.optJSONArray("alreadyPresent"));
        ArrayList<LabelSet> entries = ChannelSelection.parseAccounts(body.optJSONArray("entries"));
        // Negative counts clamp to zero, for example -3 becomes 0, and a missing value also yields
        // 0.
        int appliedToLiveSessions = Math.max(0, body.optInt("appliedToLiveSessions", 0));
        // withdrawnQueuedReplies 会被读取，但不保存到结果中。
        Math.max(0, body.optInt("withdrawnQueuedReplies", 0));
        return new ApplyRepliesResult(added, alreadyPresent, entries, appliedToLiveSessions);
    }
}
