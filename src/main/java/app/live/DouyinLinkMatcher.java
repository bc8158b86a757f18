/*
 * Keeps a batch of LabeledValue2 items and NamedList keys under a new session id from
 * ImportRepository.newId, with a capacity of at least 1. A static check tells whether a text
 * contains the same v.douyin.com short link as a given link.
 */
package app.live;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

public final class DouyinLinkMatcher {
    public String sessionId = ImportRepository.newId();
    public final ArrayList<LabeledValue2> items = new ArrayList<>();
    public final ArrayList<NamedList> keys = new ArrayList<>();
    public int capacity;

    public DouyinLinkMatcher(int capacity) {
        // A zero or negative capacity becomes 1.
        this.capacity = Math.max(1, capacity);
    }

    /**
     * Collects the distinct item titles; duplicates collapse, and a null title is kept as a single
     * entry.
     */
    public final HashSet collectKeys() {
        HashSet set = new HashSet<>();
        ArrayList arrayList = items;
        int size = arrayList.size();
        int i = 0;
        while (i < size) {
            Object obj = arrayList.get(i);
            i++;
            set.add(((LabeledValue2) obj).title);
        }
        return set;
    }

    /**
     * 判断文本中是否含有与给定链接相同的 v.douyin.com 短链接.
     */
    public static boolean containsShareLink(String str, String token) {
        // Only the host part is found case-insensitively; the code after it keeps its original
        // case when compared. 13 is the length of "v.douyin.com/".
        String token2 = token.toLowerCase(Locale.ROOT);
        int idx = token2.indexOf("v.douyin.com/");
        if (idx < 0) {
            return false;
        }
        int start = idx + 13;
        String suffix = token.substring(start);
        // One trailing slash is dropped, and a link with nothing after the host never matches.
        if (suffix.endsWith("/")) {
            suffix = suffix.substring(0, suffix.length() - 1);
        }
        if (suffix.isEmpty()) {
            return false;
        }
        String low = str.toLowerCase(Locale.ROOT);
        int cursor = 0;
        while (true) {
            cursor = low.indexOf("v.douyin.com/", cursor);
            if (cursor < 0) {
                return false;
            }
            int b2 = cursor + 13;
            // A hit must end at the text's end or before a character that cannot continue the
            // code. For example, "abc" matches in "v.douyin.com/abc/" but not in
            // "v.douyin.com/abcd".
            if (str.startsWith(suffix, b2)) {
                int after = b2 + suffix.length();
                if (after >= str.length()) {
                    return true;
                }
                char c2 = str.charAt(after);
                if (((c2 < 'A' || c2 > 'Z') && ((c2 < 'a' || c2 > 'z') && ((c2 < '0' || c2 > '9') && c2 != '_' && c2 != '-'))) == true) {
                    return true;
                }
            }
            // Moving on by one character lets the next search find a later occurrence.
            cursor++;
        }
    }
}
