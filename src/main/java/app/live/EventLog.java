/*
 * Keeps a bounded, time-trimmed queue of recent events for one session and turns trigger events
 * into numbered pack requests under rate limits. tryCreatePack records the trigger as an anchor,
 * checks the session, caps and spacing, then snapshots the queue. collectEvents later extends that
 * snapshot with events recorded after the anchor. buildPackJson serializes the events as
 * millisecond offsets from the anchor. setSessionId clears the queue and all pack counters when
 * the session changes.
 */
package app.live;

import java.time.Instant;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rolling log of recent events for the current session that builds rate-limited event packs.
 */
public final class EventLog {
    /**
     * A trigger is a lowercase letter followed by 1 to 47 lowercase letters, digits or
     * underscores, so 2 to 48 characters in all.
     */
    public static final java.util.regex.Pattern SNAKE_NAME_PATTERN =
            java.util.regex.Pattern.compile("[a-z][a-z0-9_]{1,47}");
    public static final java.util.regex.Pattern CAMEL_NAME_PATTERN =
            java.util.regex.Pattern.compile("[a-z][A-Za-z0-9]{0,31}");
    /**
     * Holds LoggedEvent entries oldest first; recordEvent caps it at 300 and trims entries older
     * than 60 s.
     */
    public final java.util.ArrayDeque pendingEvents = new java.util.ArrayDeque();
    /**
     * Ids start at 1 and only grow, even across session changes, so comparing ids orders events.
     */
    public long nextEventId = 1L;
    public String sessionId = "";
    public int packCount = 0;
    public int bookkeepingCount = 0;
    /**
     * lastPackTime is compared only once packStarted is true, so its initial 0 cannot block a
     * first pack whose timestamp is under 30000.
     */
    public long lastPackTime = 0L;
    public boolean packStarted = false;

    public static JSONObject buildPackJson(EventPackRequest pack, java.util.ArrayList events) {
        try {
            JSONArray eventArray = new JSONArray();
            Iterator eventIterator = events.iterator();

            while(eventIterator.hasNext()) {
                LoggedEvent item = (LoggedEvent)eventIterator.next();
                long clockOffset = item.timestampMs;
                String eventName = item.name;
                String tag = item.tag;
                Map<String, Object> attributes = item.attributes;
                // An event is kept only from 10 minutes before to 1 minute after the anchor. For
                // example, anchor 100000 and event 30000 give t = -70000, which is kept, while an
                // event at 170000 gives 70000, which is dropped.
                long triggerOffset = clockOffset - pack.anchorTimeMs;
                if (triggerOffset >= -600000L && triggerOffset <= 60000L) {
                    JSONObject payload = (new JSONObject())
                            .put("t", triggerOffset)
                            .put("e", eventName);
                    // The keys s and n are written only when the tag or the attributes are
                    // non-empty.
                    if (!tag.isEmpty()) {
                        payload.put("s", tag);
                    }

                    if (!attributes.isEmpty()) {
                        JSONObject numericAttrs = new JSONObject();
                        Iterator attributeIterator = attributes.entrySet().iterator();

                        while(attributeIterator.hasNext()) {
                            Map.Entry<String, Object> entry = (Map.Entry)attributeIterator.next();
                            numericAttrs.put((String)entry.getKey(), entry.getValue());
                        }

                        payload.put("n", numericAttrs);
                    }

                    eventArray.put(payload);
                }
            }

            return (new JSONObject())
                    .put("formatVersion", 1)
                    .put("trigger", pack.trigger)
                    .put("triggeredAt", Instant.ofEpochMilli(pack.triggeredAtMs).toString())
                    .put("packSeq", pack.packSeq)
                    .put("events", eventArray);
        } catch (Throwable throwable) {
            // A checked JSONException from put is rethrown as is, not wrapped.
            throw sneakyThrow(throwable);
        }
    }

    public final LoggedEvent recordEvent(long timestampMillis, String name, String tag,
                                         Map<String, Object> numericAttributes) {
        // The id is read before the increment, so the first event gets 1.
        LoggedEvent entry = new LoggedEvent(this.nextEventId++, timestampMillis, name, tag,
                numericAttributes);
        java.util.ArrayDeque events = this.pendingEvents;
        events.addLast(entry);

        while(events.size() > 300) {
            events.removeFirst();
        }

        Iterator iterator = events.iterator();

        // Trimming starts from the oldest entry and stops at the first one within 60 s of
        // timestampMillis. An older entry that sits behind a newer one therefore stays.
        while(iterator.hasNext() && timestampMillis - ((LoggedEvent)iterator.next()).timestampMs > 60000L) {
            iterator.remove();
        }

        return entry;
    }

    public final synchronized java.util.ArrayList collectEvents(EventPackRequest pack) {
        // Starts from the snapshot taken when the pack was created; a pack from another session
        // gets only that snapshot.
        java.util.ArrayList result = new java.util.ArrayList(pack.events);
        if (!pack.sessionId.equals(this.sessionId)) {
            return result;
        } else {
            Iterator iterator = this.pendingEvents.iterator();

            while(iterator.hasNext()) {
                LoggedEvent event = (LoggedEvent)iterator.next();
                // Only events recorded after the anchor are added. The scan stops at the first one
                // more than 3 s after the anchor, or once the list holds 600 events.
                if (event.id > pack.anchorId) {
                    if (event.timestampMs - pack.anchorTimeMs > 3000L) {
                        break;
                    }

                    result.add(event);
                    if (result.size() >= 600) {
                        break;
                    }
                }
            }

            return result;
        }
    }

    public static String sanitizeTag(String rawTag) {
        if (rawTag == null) {
            return "";
        } else {
            StringBuilder safeTag = new StringBuilder(8);
            String candidate = rawTag.trim();

            // Keeps the leading ASCII letters and digits of the trimmed tag, at most 8, and stops
            // at the first other character. For example, " ab-12" gives "ab" and "abcdefghij"
            // gives "abcdefgh".
            for(int i = 0; i < candidate.length() && safeTag.length() < 8; ++i) {
                char c = candidate.charAt(i);
                if ((c < 'a' || c > 'z') && (c < 'A' || c > 'Z') && (c < '0' || c > '9')) {
                    break;
                }

                safeTag.append(c);
            }

            return safeTag.toString();
        }
    }

    public final synchronized void setSessionId(String newSessionId) {
        // Null and surrounding spaces normalize away, so null, "" and "  " count as the same id,
        // and repeating the current id resets nothing.
        String normalized = newSessionId == null ? "" : newSessionId.trim();
        if (normalized.equals(this.sessionId)) {
            return;
        }

        this.sessionId = normalized;
        this.pendingEvents.clear();
        this.packCount = 0;
        this.bookkeepingCount = 0;
        this.packStarted = false;
        this.lastPackTime = 0L;
    }

    public final synchronized EventPackRequest tryCreatePack(long timestampMillis, long triggeredAtMillis,
                                                             String sessionId, String trigger,
                                                             String tag,
                                                             PlaybackAttemptLedger numericAttributes) {
        // An invalid trigger returns before anything is recorded.
        if (!SNAKE_NAME_PATTERN.matcher(trigger).matches()) {
            return null;
        }
        String safeTag = sanitizeTag(tag);

        // period must be a LinkedHashMap. The copy keeps insertion order, and later changes to
        // the source do not reach the event.
        AbstractMap attributeSource = (LinkedHashMap) numericAttributes.period;
        Map attributes = attributeSource.isEmpty() ? Collections.EMPTY_MAP
                : Collections.unmodifiableMap(new LinkedHashMap(attributeSource));
        // The anchor is recorded before the session and rate checks, so the trigger is logged even
        // when no pack results.
        LoggedEvent anchor = this.recordEvent(timestampMillis, trigger, safeTag, attributes);
        String normalized = sessionId == null ? "" : sessionId.trim();
        // An empty session id, or one that differs from the current one, yields no pack.
        if (normalized.isEmpty() || !normalized.equals(this.sessionId)) {
            return null;
        }
        else if (this.packCount >= 20) {
            return null;
        }
        else {
            boolean bookkeeping = "stall_watchdog_bookkeeping".equals(trigger)
                    || "handover_excess_bookkeeping".equals(trigger);
            // The two bookkeeping triggers share a separate cap of 3 packs, which also count
            // toward the 20.
            if (bookkeeping && this.bookkeepingCount >= 3) {
                return null;
            }
            else if (this.packStarted && timestampMillis - this.lastPackTime < 30000L) {
                return null;
            }
            else {
                // packSeq counts from 1 within a session, and the queue is copied so later
                // recording does not change the pack.
                int sequence = ++this.packCount;
                if (bookkeeping) {
                    ++this.bookkeepingCount;
                }
                this.packStarted = true;
                this.lastPackTime = timestampMillis;
                return new EventPackRequest(normalized, trigger,
                        triggeredAtMillis, anchor.timestampMs, anchor.id, sequence,
                        Collections.unmodifiableList(new java.util.ArrayList(this.pendingEvents)));
            }
        }
    }

    // Rethrows any throwable unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
