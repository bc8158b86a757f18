package app.live;

import java.util.ArrayList;

import org.json.JSONObject;

public final class ApplyRepliesResult {
    public final ArrayList<ChannelAccount> added;
    public final ArrayList<ChannelAccount> alreadyPresent;
    public final ArrayList<ChannelAccount> entries;
    public final int appliedToLiveSessions;
    public ApplyRepliesResult(ArrayList<ChannelAccount> added,
                       ArrayList<ChannelAccount> alreadyPresent,
                       ArrayList<ChannelAccount> entries,
                       int appliedToLiveSessions) {
        this.added = added;
        this.alreadyPresent = alreadyPresent;
        this.entries = entries;
        this.appliedToLiveSessions = appliedToLiveSessions;
    }

    /**
     * body must not be null. Each list is parsed from its own key and kept apart; entries is not
     * built from the other two.
     */
    public static ApplyRepliesResult fromJson(JSONObject body) {
        ArrayList<ChannelAccount> added = ChannelSelection.parseAccounts(body.optJSONArray("added"));
        ArrayList<ChannelAccount> alreadyPresent = ChannelSelection.parseAccounts(body.optJSONArray("alreadyPresent"));
        ArrayList<ChannelAccount> entries = ChannelSelection.parseAccounts(body.optJSONArray("entries"));
        // Missing or negative counts become 0, e.g. -2 gives 0.
        int appliedToLiveSessions = Math.max(0, body.optInt("appliedToLiveSessions", 0));
        // withdrawnQueuedReplies 会被读取，但不保存到结果中。
        Math.max(0, body.optInt("withdrawnQueuedReplies", 0));
        return new ApplyRepliesResult(added, alreadyPresent, entries, appliedToLiveSessions);
    }
}
