package app.livecollector;

import java.util.Comparator;

import org.json.JSONObject;

/**
 * Orders queued exit-report entries ({"owner", "report"}) by the report's exit time, oldest
 * first, so ExitReporter keeps the newest 50. Equal times fall back to the pid.
 */
public final class EntryComparator implements Comparator<JSONObject> {
    public final int kind;

    public EntryComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(JSONObject first, JSONObject second) {
        JSONObject left = first.optJSONObject("report");
        JSONObject right = second.optJSONObject("report");
        long leftAt = left == null ? 0L : left.optLong("exitTimestamp");
        long rightAt = right == null ? 0L : right.optLong("exitTimestamp");
        if (leftAt != rightAt) {
            return Long.compare(leftAt, rightAt);
        }
        return Integer.compare(left == null ? 0 : left.optInt("pid"), right == null ? 0 : right.optInt("pid"));
    }
}
