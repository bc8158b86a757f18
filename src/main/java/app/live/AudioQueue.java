/*
 * Holds the playback queue of live slots, the slot now playing, one pending slot, a pause flag,
 * and the identity and position of the active session. Callers pull work through startNext or
 * pollPlayable, which move the head of the queue into current and drop expired items on the way.
 * applyControl, removeExpired, removeFinished and drainAll take items out and return them so the
 * caller can release them. startSession clears the seen map whenever any session field changes,
 * and reset drains everything and returns the session to its inactive state.
 */
package app.live;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;

public final class AudioQueue {

    /**
     * LiveSlot2 items waiting to play, in order; index 0 is the next one polled.
     */
    public final ArrayList queue = new ArrayList<>();
    /**
     * Cleared whenever startSession sees a changed session, and on reset.
     */
    public final LinkedHashMap seen = new LinkedHashMap<>();
    /**
     * The slot now playing; while it is non-null, pollPlayable and startNext return null.
     */
    public LiveSlot2 current;
    public LiveSlot2 pending;
    public long positionMillis;
    public long durationMillis;
    public boolean paused;
    public boolean sessionActive;
    public String sessionId = "";
    public String sessionKey = "";

    /**
     * Returns epoch milliseconds for an ISO-8601 instant string; null, blank or unparsable input
     * returns 0 instead of throwing.
     */
    public static long parseTimestamp(String str) {
        String normalized = normalize(str);
        if (normalized.isEmpty()) {
            return 0L;
        }
        try {
            return Instant.parse(normalized).toEpochMilli();
        } catch (DateTimeParseException e) {
            return 0L;
        }
    }

    public static String normalize(String str) {
        return str != null ? str.trim() : "";
    }

    /**
     * Applies a control command at time now and returns the removed slots together with whether
     * current was among them. pause and resume only change the flag. clear_all, stop_current and
     * fade_current also drop current, but only if it was created at or before now. Unknown
     * commands remove nothing.
     */
    public final FlaggedList applyControl(long now, String operation) {
        String normalized = normalize(operation);
        ArrayList removed = new ArrayList<>();
        // true only when the current item was removed
        boolean currentRemoved = true;
        if ("pause".equals(normalized)) {
            paused = true;
            return new FlaggedList(removed, false);
        }
        if ("resume".equals(normalized)) {
            paused = false;
            return new FlaggedList(removed, false);
        }
        if ("clear_all".equals(normalized)) {
            Iterator it = queue.iterator();
            while (it.hasNext()) {
                LiveSlot2 item = (LiveSlot2) it.next();
                // Items with createdTime later than now arrived after the command and stay queued.
                if (item.createdTime <= now) {
                    it.remove();
                    removed.add(item);
                }
            }
        }

        if (("clear_all".equals(normalized) || "stop_current".equals(normalized) || "fade_current".equals(normalized))
                && current != null && current.createdTime <= now) {
            removed.add(current);
            current = null;
        } else {
            currentRemoved = false;
        }
        return new FlaggedList(removed, currentRemoved);
    }

    public final void reset() {
        // drainAll also clears paused; the list it returns is discarded here.
        drainAll();
        seen.clear();
        sessionActive = false;
        sessionId = "";
        sessionKey = "";
        positionMillis = 0L;
        durationMillis = 0L;
    }

    /**
     * Returns the queued items first, then current, then pending, and empties all three so the
     * caller can release them.
     */
    public final ArrayList drainAll() {
        ArrayList result = new ArrayList<>(queue);
        queue.clear();
        if (current != null) {
            result.add(current);
            current = null;
        }
        if (pending != null) {
            result.add(pending);
            pending = null;
        }
        paused = false;
        return result;
    }

    public final void startSession(String id, String key, long position, long duration) {
        String normalizedId = normalize(id);
        String normalizedKey = normalize(key);
        // An inactive session or any changed field counts as a new session; for example, the same
        // id and key with position moving from 0 to 1500 still clears seen.
        boolean changed = !sessionActive
                || !sessionId.equals(normalizedId)
                || !sessionKey.equals(normalizedKey)
                || positionMillis != position
                || durationMillis != duration;
        if (changed) {
            seen.clear();
        }
        sessionActive = true;
        sessionId = normalizedId;
        sessionKey = normalizedKey;
        positionMillis = position;
        durationMillis = duration;
    }

    public final boolean isPaused() {
        return paused;
    }

    /**
     * Only queued items are checked; current is left in place even if its deadline has passed.
     */
    public final ArrayList removeExpired(long now) {
        ArrayList removed = new ArrayList<>();
        Iterator it = queue.iterator();
        while (it.hasNext()) {
            LiveSlot2 item = (LiveSlot2) it.next();
            if (item.isDeadlinePassed(now) || item.isExpired(now)) {
                it.remove();
                removed.add(item);
            }
        }
        return removed;
    }

    public final TranslationAnimator snapshot(int limit) {
        // Only the queue size and the given limit are filled in; the other fields are null or an
        // empty list.
        return new TranslationAnimator(null, queue.size(), limit, null, Collections.emptyList());
    }

    public final ArrayList removeFinished() {
        ArrayList removed = new ArrayList<>();
        Iterator it = queue.iterator();
        while (it.hasNext()) {
            LiveSlot2 item = (LiveSlot2) it.next();
            // Idle items are taken out of the queue; current is not examined.
            if (item.isIdle()) {
                it.remove();
                removed.add(item);
            }
        }
        return removed;
    }

    public final LiveSlot2 startNext() {
        // Pause is cleared even when something is already playing and null is returned.
        paused = false;
        if (current != null) {
            return null;
        }
        return pollPlayable(System.currentTimeMillis(), new ArrayList<>());
    }

    /**
     * Pops from the head until it finds a live candidate, adding each expired one to the caller's
     * list, and makes that candidate current. Returns null when paused, when something is already
     * playing, or when the queue runs out.
     */
    public final LiveSlot2 pollPlayable(long now, ArrayList expired) {
        if (paused || current != null) {
            return null;
        }
        while (!queue.isEmpty()) {
            LiveSlot2 candidate = (LiveSlot2) queue.remove(0);
            if (candidate.isDeadlinePassed(now) || candidate.isExpired(now)) {
                expired.add(candidate);
                continue;
            }
            current = candidate;
            return candidate;
        }
        return null;
    }
}
