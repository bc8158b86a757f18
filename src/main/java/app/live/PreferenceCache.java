/*
 * Each constructor fills the fields with different types. The first keeps a string, a quota and a
 * trimmed text; the second keeps SharedPreferences with an empty key cache and an empty set of
 * evicted keys.
 */
package app.live;

import android.content.SharedPreferences;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;

public final class PreferenceCache {

    public final Serializable cache;
    public final Object prefs;
    public final Object evicted;
    public boolean fresh;

    public PreferenceCache(String text, UsageQuota quota, long value, boolean flag, String trimmedText) {
        this.prefs = text;
        this.evicted = quota;
        Math.max(0L, value);
        this.fresh = flag;
        this.cache = trimmedText == null ? "" : trimmedText.trim();
    }

    public PreferenceCache(SharedPreferences prefs) {
        this.cache = new HashMap();
        this.evicted = new HashSet();
        this.prefs = prefs;
    }

    /**
     * Needs the second form: drops the key from the cache and preferences and records it as
     * evicted, with apply writing asynchronously.
     */
    public synchronized void evict(String key) {
        ((HashMap) cache).remove(key);
        ((HashSet) evicted).add(key);
        ((SharedPreferences) prefs).edit().remove(key).apply();
    }
}
