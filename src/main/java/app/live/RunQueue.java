/*
 * Bounded queue of playback receipts for one device session. It keeps a per-receipt retry throttle
 * and remembers the last accepted status of up to 256 audio events. enqueue and enqueueResolved
 * add records and evict a queued one when the queue is full. recordAttempt stamps a send attempt,
 * listReady returns records whose backoff has passed, and remove2 or clearThrottle drops them once
 * they are handled. Public mutators synchronize on the instance. evictOne does not lock and is
 * reached only from inside them. TaskRunnable also uses the five-argument constructor to carry a
 * start outcome, with a result code in capacity.
 */
package app.live;

import java.io.Serializable;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class RunQueue {
    /**
     * Maximum record count before eviction is needed; the session constructor sets 128.
     */
    public final int capacity;
    public final String deviceSessionId;
    public final Object items;
    /**
     * Maps receiptId to IndexedTime, where position is the attempt count and timeMs is the last
     * attempt time.
     */
    public final Serializable throttles;
    /**
     * Maps audioEventId to the last JobState accepted for it, kept in insertion order and trimmed
     * to 256 entries.
     */
    public final Serializable recentStatuses;

    public RunQueue(String deviceSessionId) {
        this.items = new ArrayList();
        this.throttles = new LinkedHashMap();
        this.recentStatuses = new LinkedHashMap();
        // A null or blank id throws IllegalArgumentException; the stored id is trimmed.
        String trimmed = deviceSessionId == null ? "" : deviceSessionId.trim();
        if (trimmed.isEmpty()) {
            throw new IllegalArgumentException("deviceSessionId is required.");
        }
        this.deviceSessionId = trimmed;
        this.capacity = 128;
    }

    public RunQueue(
            int capacity,
            String deviceSessionId,
            LiveResult items,
            ServiceException throttles,
            ApiException6 recentStatuses) {
        // Stores every argument as given, with no checks.
        this.capacity = capacity;
        this.deviceSessionId = deviceSessionId;
        this.items = items;
        this.throttles = throttles;
        this.recentStatuses = recentStatuses;
    }

    public synchronized void clear2() {
        ((ArrayList) this.items).clear();
        ((LinkedHashMap) this.throttles).clear();
        ((LinkedHashMap) this.recentStatuses).clear();
    }

    /**
     * Returns 1 when added, 2 for a null receipt or an unknown state label, 3 when the receiptId
     * is already queued, and 4 when full and nothing can be evicted.
     */
    public synchronized int enqueue(PlaybackReceipt receipt, int queueDepth) {
        if (receipt == null) {
            return 2;
        }
        String state = receipt.state == null ? "" : receipt.state.trim();
        JobState matchedState = null;
        // The trimmed state must equal a JobState label exactly, so case differences give 2.
        for (JobState value : JobState.values()) {
            if (value.label.equals(state)) {
                matchedState = value;
                break;
            }
        }
        if (matchedState == null) {
            return 2;
        }
        // The duplicate check comes before the capacity check, so a repeated receipt never evicts
        // anything.
        for (Object item : (ArrayList) this.items) {
            if (((PlaybackReceipt2) item).receiptId.equals(receipt.receiptId)) {
                return 3;
            }
        }
        // evictOne returns false when no record is QUEUED, and the receipt is then refused with 4.
        if (((ArrayList) this.items).size() >= this.capacity && !evictOne(receipt.audioEventId)) {
            return 4;
        }
        ((ArrayList) this.items).add(
                new PlaybackReceipt2(
                        receipt.receiptId,
                        receipt.sessionId,
                        receipt.runId,
                        receipt.sessionEpoch,
                        receipt.subscriberEpoch,
                        this.deviceSessionId,
                        receipt.audioEventId,
                        receipt.attemptId,
                        receipt.receiptSeq,
                        matchedState,
                        Instant.now().toString(),
                        Math.max(0, queueDepth),
                        Math.max(0L, receipt.playedMs),
                        Math.max(0L, receipt.expectedDurationMs),
                        receipt.reasonCode));
        ((LinkedHashMap) this.recentStatuses).put(receipt.audioEventId, matchedState);
        // Putting an existing key keeps its first position, so trimming from the front drops the
        // event recorded earliest, not the one updated least recently. Example: a 257th event
        // removes exactly one entry.
        LinkedHashMap statuses = (LinkedHashMap) this.recentStatuses;
        while (statuses.size() > 256) {
            Iterator iterator = statuses.entrySet().iterator();
            iterator.next();
            iterator.remove();
        }
        return 1;
    }

    /**
     * Removes one QUEUED record, in this order of preference: one with the incoming audioEventId,
     * else the first without a throttle entry, else the oldest. Example: queued a (throttled), b,
     * c with incoming event x removes b; if all three are throttled, a goes.
     */
    public boolean evictOne(String audioEventId) {
        LinkedHashMap throttles = (LinkedHashMap) this.throttles;
        ArrayList items = (ArrayList) this.items;
        int replaceIndex = -1;
        int freshEventIndex = -1;
        int oldestQueuedIndex = -1;
        for (int index = 0; index < items.size(); index++) {
            PlaybackReceipt2 record = (PlaybackReceipt2) items.get(index);
            if (record.state != JobState.QUEUED) {
                continue;
            }
            if (oldestQueuedIndex < 0) {
                oldestQueuedIndex = index;
            }
            // The scan stops at a match, so only records before the match are considered for the
            // other two choices.
            if (record.audioEventId.equals(audioEventId)) {
                replaceIndex = index;
                break;
            }
            if (freshEventIndex < 0 && !throttles.containsKey(record.receiptId)) {
                freshEventIndex = index;
            }
        }
        int targetIndex = replaceIndex >= 0 ? replaceIndex : freshEventIndex < 0 ? oldestQueuedIndex : freshEventIndex;
        if (targetIndex < 0) {
            return false;
        }
        PlaybackReceipt2 evicted = (PlaybackReceipt2) items.remove(targetIndex);
        // The evicted receipt's throttle entry is removed too, so the throttle map does not keep
        // ids that left the queue.
        throttles.remove(evicted.receiptId);
        return true;
    }

    /**
     * Removes at most the first record with the trimmed id. The throttle entry is dropped even
     * when no record matched.
     */
    public synchronized void remove2(String receiptId) {
        String target = receiptId == null ? "" : receiptId.trim();
        Iterator iterator = ((ArrayList) this.items).iterator();
        while (iterator.hasNext()) {
            PlaybackReceipt2 record = (PlaybackReceipt2) iterator.next();
            if (record.receiptId.equals(target)) {
                iterator.remove();
                break;
            }
        }
        ((LinkedHashMap) this.throttles).remove(target);
    }

    public synchronized void clearThrottles() {
        ((LinkedHashMap) this.throttles).clear();
    }

    public synchronized void clearThrottle(String receiptId) {
        ((LinkedHashMap) this.throttles)
                .remove(receiptId == null ? "" : receiptId.trim());
    }

    /**
     * Only receipts still in the queue get a throttle entry. The count rises 1, 2, 3 on each call,
     * and a negative time is stored as 0.
     */
    public synchronized void recordAttempt(long nowMs, String receiptId) {
        String target = receiptId == null ? "" : receiptId.trim();
        for (Object item : (ArrayList) this.items) {
            if (((PlaybackReceipt2) item).receiptId.equals(target)) {
                IndexedTime existing = (IndexedTime) ((LinkedHashMap) this.throttles).get(target);
                ((LinkedHashMap) this.throttles).put(
                        target,
                        new IndexedTime(
                                existing == null ? 1 : 1 + existing.position,
                                Math.max(0L, nowMs)));
                return;
            }
        }
    }

    /**
     * Like enqueue, this method holds the queue lock. Returns 1 when added, 2 for a null event or
     * disabled receipts, 3 when the status is not accepted, and 4 when full.
     */
    public synchronized int enqueueResolved(
            AssistantAudioPayload playbackEvent,
            JobState receiptState,
            int queueDepth,
            long playedMs,
            String reasonCode) {
        ArrayList items = (ArrayList) this.items;
        LinkedHashMap recentStatuses = (LinkedHashMap) this.recentStatuses;
        // Returns 2 for a null event and for an event whose isTypeTwo is false.
        if (playbackEvent != null) {
            String audioEventId = playbackEvent.audioId;
            if (playbackEvent.isTypeTwo()) {
                // Example: a previous non-terminal status of rank 1 followed by rank 2 is
                // accepted. Repeating the same status, a lower rank, or anything after a terminal
                // status returns 3.
                JobState previousState = (JobState) recentStatuses.get(audioEventId);
                // Only a first status or a later, higher-ranked one after a non-terminal state is recorded.
                if (previousState == null
                        || (!previousState.terminal
                                && previousState != receiptState
                                && (receiptState.terminal || receiptState.rank > previousState.rank))) {
                    // The event's own queued record is evicted first, so a newer status can
                    // replace an older queued one.
                    if (items.size() >= this.capacity && !evictOne(audioEventId)) {
                        return 4;
                    }
                    // The receipt id is built from the session, event and status label, so each
                    // status of an event gets its own id. receiptSeq is fixed at 0.
                    items.add(
                            new PlaybackReceipt2(
                                    this.deviceSessionId + ":" + audioEventId + ":" + receiptState.label,
                                    playbackEvent.sessionId,
                                    playbackEvent.runId,
                                    playbackEvent.sessionEpoch,
                                    playbackEvent.subscriberEpoch,
                                    this.deviceSessionId,
                                    playbackEvent.audioId,
                                    playbackEvent.taskId,
                                    0,
                                    receiptState,
                                    Instant.now().toString(),
                                    Math.max(0, queueDepth),
                                    Math.max(0L, playedMs),
                                    Math.max(0L, playbackEvent.durationMs),
                                    reasonCode == null ? "" : reasonCode.trim()));
                    recentStatuses.put(audioEventId, receiptState);
                    while (recentStatuses.size() > 256) {
                        Iterator iterator = recentStatuses.entrySet().iterator();
                        iterator.next();
                        iterator.remove();
                    }
                    return 1;
                }
                return 3;
            }
        }
        return 2;
    }

    /**
     * Returns an unmodifiable snapshot. Receipts with no throttle entry are ready at once. A
     * throttled receipt whose last attempt time is later than nowMs stays not ready.
     */
    public synchronized List listReady(long nowMs) {
        ArrayList readyItems = new ArrayList<>();
        for (Object item : (ArrayList) this.items) {
            PlaybackReceipt2 receipt = (PlaybackReceipt2) item;
            boolean notReady = false;
            IndexedTime throttleState = (IndexedTime) ((LinkedHashMap) this.throttles).get(receipt.receiptId);
            if (throttleState != null) {
                notReady = true;
                long readyAt = throttleState.timeMs;
                if (nowMs >= readyAt) {
                    long elapsed = nowMs - readyAt;
                    int attempts = throttleState.position;
                    // Backoff by attempt count: 1 waits 10 s, 2 waits 20 s, 3 waits 40 s, and 4 or
                    // more wait 60 s. Example: 3 attempts with 35 s elapsed is not ready yet.
                    long requiredDelay = 10_000L;
                    int index = 1;
                    for (; index < attempts; index++) {
                        if (requiredDelay >= 30_000L) {
                            break;
                        }
                        requiredDelay *= 2L;
                    }
                    // Once the doubling stops before all attempts are counted, the wait is 60 s.
                    notReady = elapsed < (index < attempts ? 60_000L : Math.min(requiredDelay, 60_000L));
                }
            }
            if (!notReady) {
                readyItems.add(receipt);
            }
        }
        return Collections.unmodifiableList(readyItems);
    }
}
