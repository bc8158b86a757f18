/*
 * Holds per-platform account lists with a count cap and an enabled flag, and parses account
 * entries from JSON into the LabelSet rows those lists contain.
 */
package app.live;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ChannelSelection {
    /**
     * After construction this map has a key for every Platform value, and each value is an
     * unmodifiable copy, so later changes to the caller's lists do not show here.
     */
    public final EnumMap<Platform, List<LabelSet>> itemsByPlatform;
    public final int maxCount;
    public final boolean enabled;

    public ChannelSelection(int i, boolean enabled, EnumMap enumMap) {
        // Non-positive caps fall back to 100: 0 or -5 gives 100, while 30 stays 30.
        this.maxCount = i <= 0 ? 100 : i;
        this.enabled = enabled;
        this.itemsByPlatform = new EnumMap<>(Platform.class);
        for (Platform platform : Platform.values()) {
            // A null map or a missing platform yields an empty list rather than a null entry.
            List<LabelSet> source = enumMap == null ? null : (List) enumMap.get(platform);
            this.itemsByPlatform.put(platform, source == null
                    ? Collections.emptyList()
                    : Collections.unmodifiableList(new ArrayList(source)));
        }
    }

    /**
     * Builds LabelSet rows from the trimmed id, nickname and addedAt strings; any source other
     * than exactly "picked" becomes "manual", so "Picked" and a missing source both map to manual.
     */
    public static ArrayList parseAccounts(JSONArray array) {
        ArrayList<LabelSet> accounts = new ArrayList<>();
        if (array != null) {
            for (int index = 0; index < array.length(); index++) {
                JSONObject accountJson = array.optJSONObject(index);
                if (accountJson != null) {
                    LabelSet account = new LabelSet(
                            accountJson.optString("id", "").trim(),
                            accountJson.optString("nickname", "").trim(),
                            "picked".equals(accountJson.optString("source", "")) ? "picked" : "manual",
                            accountJson.optString("addedAt", "").trim());
                    // Rows whose firstText or secondText is empty are dropped, as are array
                    // elements that are not objects; a null array returns an empty list.
                    if (!account.firstText.isEmpty() && !account.secondText.isEmpty()) {
                        accounts.add(account);
                    }
                }
            }
        }
        return accounts;
    }
}
