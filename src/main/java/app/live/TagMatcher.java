/*
 * Holds tag results keyed by tag, plus a helper that turns a list of tags into a short label.
 */
package app.live;

import android.content.Context;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class TagMatcher {
    public static final TagMatcher EMPTY = new TagMatcher(Collections.emptyMap(), false);
    public final Map<String, ResultList> entries;
    public final boolean hasMore;

    public TagMatcher(Map entries, boolean hasMore) {
        this.entries = entries;
        this.hasMore = hasMore;
    }

    public static String summarize(Context context, List<String> tags) {
        if (tags != null && !tags.isEmpty()) {
            StringBuilder names = new StringBuilder();
            // At most two tags are formatted one by one. With five tags, the first two are joined
            // and passed to the second format together with the count 5.
            int visible = Math.min(2, tags.size());
            for (int i = 0; i < visible; i++) {
                names.append(context.getString(2131887484, tags.get(i)));
            }
            if (tags.size() > visible) {
                return context.getString(2131887485, names.toString(), tags.size());
            }
            return names.toString();
        }
        // A null or empty list gives an empty string.
        return "";
    }

    public final ResultList find(String tag) {
        // The lookup trims the tag, so the tag must not be null. An unknown tag returns
        // ResultList.EMPTY instead of null.
        final ResultList matches = this.entries.get(tag.trim());
        return matches == null ? ResultList.EMPTY : matches;
    }
}
