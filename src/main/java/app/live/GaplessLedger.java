package app.live;

import android.content.Context;
import android.util.AtomicFile;
import android.util.Log;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A bounded record of play outcomes, kept across restarts.
 * <p>
 * The whole record is written to a file, so what was recorded before the process restarted is still on file.
 * <p>
 * It is not the full play history. It keeps 256 entries and lets go of the oldest first.
 * <p>
 * Most mutations hold this object's own lock; writes to disk run on a single background thread.
 */
public final class GaplessLedger {
    private static final String TAG = "GaplessLedger";

    /** Maximum number of entries kept. */
    private static final int LEDGER_MAX_ITEMS = 256;

    /** Storage for the ledger file. */
    public final PlaybackAttemptLedger storage;

    /** Single background thread for ledger persistence. */
    public final ThreadPoolExecutor executor;

    /** Lets a failed write retry exactly once. */
    public final AtomicBoolean persistRetryPending = new AtomicBoolean();

    /** Deduplicates persistence tasks queued on the executor. */
    public final AtomicBoolean persistScheduled = new AtomicBoolean();

    /** Ordered entry records keyed by play id, bounded to the last 256 entries. */
    public final LinkedHashMap<String, PlaybackRecord> entries = new LinkedHashMap<>();

    /** Latest play ids recorded as prepared, started, completed and accepted. */
    public String startedPlayId = "";
    public String queuedPlayId = "";
    public String completedPlayId = "";
    public String abortedPlayId = "";

    /**
     * Loads the saved entries and markers under this object's lock. If the file holds no text or
     * is not a JSON array, the ledger starts empty.
     */
    public GaplessLedger(Context context) {
            PlaybackAttemptLedger storage = new PlaybackAttemptLedger(context);
            // One worker, so writes run one at a time in submission order. The queue is unbounded,
            // so execute rejects only after the executor is shut down.
            ThreadPoolExecutor executor = new ThreadPoolExecutor(
                    1,
                    1,
                    30L,
                    TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(),
                    new NamedThreadFactory(2));
            // The worker exits after 30 seconds idle, and a new one starts with the next task.
            executor.allowCoreThreadTimeOut(true);
            // The executor and storage are set before loading, because loading may call
            // schedulePersist.
            this.executor = executor;
            this.storage = storage;
            synchronized (this) {
                entries.clear();
                String raw = storage.readGaplessItems();
                if (raw != null && !raw.trim().isEmpty()) {
                    try {
                        JSONArray array = new JSONArray(raw);
                        boolean normalizedDualTerminal = false;
                        for (int index = 0; index < array.length(); index++) {
                            JSONObject object = array.optJSONObject(index);
                            // Read before fromJson, so a record that is both completed and aborted
                            // is noticed whatever fromJson makes of it.
                            boolean legacyDualTerminal = object != null
                                    && object.optBoolean("completed", false)
                                    && object.optBoolean("aborted", false);
                            PlaybackRecord entry = PlaybackRecord.fromJson(object);
                            if (entry == null) {
                                continue;
                            }
                            // Counted only for records that fromJson accepts.
                            normalizedDualTerminal |= legacyDualTerminal;
                            entries.put(entry.playId, entry);
                            // Markers follow file order, so each ends at the last entry carrying
                            // its flag. Example: with p1 and p3 both completed, completedPlayId
                            // ends at p3.
                            if (entry.prepared) {
                                startedPlayId = entry.playId;
                            }
                            if (entry.started) {
                                queuedPlayId = entry.playId;
                            }
                            if (entry.completed) {
                                completedPlayId = entry.playId;
                            }
                            if (entry.accepted) {
                                abortedPlayId = entry.playId;
                            }
                        }
                        // Writes the loaded entries back once, so the file matches what was
                        // loaded.
                        if (normalizedDualTerminal) {
                            Log.w(TAG, "Normalized legacy dual-terminal ledger record(s)");
                            schedulePersist();
                        }
                    } catch (JSONException ignored) {
                    }
                }
            }
        }
        /** Copies the playback evidence of {@code data} onto the entry; null data leaves it unchanged. */
        public static void copyRecordFields(PlaybackRecord entry, LedgerRecordData data) {
            if (data == null) {
                return;
            }
            // Strings are trimmed, with null stored as empty. The two times are clamped at zero,
            // and the other numbers and isLive are copied as given.
            entry.playerInstanceId = trimOrEmpty(data.playerInstanceId);
            entry.callbackPlayerInstanceId = trimOrEmpty(data.callbackPlayerInstanceId);
            entry.currentPlayerInstanceId = trimOrEmpty(data.currentPlayerInstanceId);
            entry.actualPlayedMs = Math.max(0L, data.actualPlayedMs);
            entry.decodedDurationMs = Math.max(0L, data.decodedDurationMs);
            entry.chainedStart = data.chainedStart;
            entry.playerPositionMs = data.playerPositionMs;
            entry.monotonicPlayedMs = data.monotonicPlayedMs;
            entry.playedMsBasis = trimOrEmpty(data.playedMsBasis);
            entry.transitionKind = trimOrEmpty(data.transitionKind);
            entry.handoverFromPlayId = trimOrEmpty(data.handoverFromPlayId);
            entry.handoverGapMs = data.handoverGapMs;
            entry.designedBreathMs = data.designedBreathMs;
            entry.underrunExcessMs = data.underrunExcessMs;
            entry.targetNaturalPauseMs = data.targetNaturalPauseMs;
            entry.builtInBoundarySilenceMs = data.builtInBoundarySilenceMs;
            entry.leadingSilenceMs = data.leadingSilenceMs;
            entry.trailingSilenceMs = data.trailingSilenceMs;
            entry.internalPauseCount = data.internalPauseCount;
            entry.internalPauseP50Ms = data.internalPauseP50Ms;
            entry.internalPauseP95Ms = data.internalPauseP95Ms;
            entry.internalPauseMaxMs = data.internalPauseMaxMs;
            entry.lateChain = trimOrEmpty(data.lateChain);
            entry.lateChainFallbackReason = trimOrEmpty(data.lateChainFallbackReason);
            entry.completionSource = trimOrEmpty(data.completionSource);
        }

        /**
         * Null becomes the empty string; otherwise surrounding whitespace is dropped, e.g. " p1 "
         * becomes "p1".
         */
        public static String trimOrEmpty(String raw) {
            return raw == null ? "" : raw.trim();
        }
        /**
         * Returns the entry's device session id, or else the part of its receipt id before the
         * ":playId:completed" / ":playId:aborted" suffix, or else {@code receiptId}.
         */
        public static String extractBaseText(PlaybackRecord entry, String receiptId) {
            // A recorded device session id wins over anything parsed from the receipt.
            if (!entry.deviceSessionId.isEmpty()) {
                return entry.deviceSessionId;
            }
            // Example: playId p7, completed, receipt dev9:p7:completed gives dev9. The length
            // check stops a receipt equal to the suffix itself, such as :p7:completed, from
            // yielding an empty base.
            String suffix = ":" + entry.playId + ":" + (entry.completed ? "completed" : "aborted");
            if (entry.receiptId.endsWith(suffix) && entry.receiptId.length() > suffix.length()) {
                return entry.receiptId.substring(0, entry.receiptId.length() - suffix.length());
            }
            return receiptId;
        }

        /**
         * Aborts the started plays of the given session and command (and, when superseding, those of other
         * sessions of the same command bound to the same device session), then writes the ledger synchronously.
         *
         * @return the number of plays aborted
         */
        public final int recoverStaleProcesses(String sessionId, String commandId, String deviceSessionId,
                                          boolean supersede) {
            boolean changed;
            ArrayList<String> activeIds;
            // Ids are gathered and aborted in one lock hold, so each found entry is still present
            // and not terminal when recordAborted runs.
            synchronized (this) {
                activeIds = new ArrayList<>(findActiveIds(sessionId, commandId));
                // Superseding needs a device session id; without one, only the given session and
                // command are aborted.
                if (supersede && !trimOrEmpty(deviceSessionId).isEmpty()) {
                    for (PlaybackRecord entry : entries.values()) {
                        if (!sessionId.equals(entry.sessionId)
                                && commandId.equals(entry.runId)
                                && deviceSessionId.equals(entry.deviceSessionId)
                                && entry.started && !entry.completed && !entry.aborted && !entry.rejected) {
                            activeIds.add(entry.playId);
                        }
                    }
                }
                // One timestamp serves the whole batch. Each receipt has the form
                // deviceSessionId:playId:aborted, which extractBaseText strips back to the device
                // session id.
                long now = System.currentTimeMillis();
                for (int index = 0; index < activeIds.size(); index++) {
                    String playId = activeIds.get(index);
                    PlaybackRecord existing = entries.get(playId);
                    // Each still-running play is closed as aborted by a process restart.
                    recordAborted(null, playId, "process_restart",
                            0L, existing.fence, deviceSessionId + ":" + playId + ":aborted", now,
                            0, null);
                }
                // A write is also needed when nothing was aborted but this session still has
                // unfinished entries tied to the device session or command, e.g. prepared but
                // never started.
                changed = !activeIds.isEmpty()
                        || entries.values().stream().anyMatch(entry -> sessionId.equals(entry.sessionId)
                        && (deviceSessionId.equals(entry.deviceSessionId) || commandId.equals(entry.runId))
                        && !entry.completed && !entry.aborted && !entry.rejected);
            }
            // This waits outside the lock because persistNow takes this object's lock on the
            // worker; waiting inside it would only end at the 2 second timeout.
            try {
                // A false result means the write failed. That and a timeout both surface as
                // IllegalStateException, and after a timeout the write may still finish later.
                if (changed && !executor.submit(this::persistNow).get(2L, TimeUnit.SECONDS)) {
                    throw new IllegalStateException("Process recovery ledger write was rejected");
                }
            } catch (InterruptedException exception) {
                // Restores the interrupt flag that get cleared.
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Process recovery ledger persistence interrupted", exception);
            } catch (Exception exception) {
                throw new IllegalStateException("Process recovery ledger persistence failed", exception);
            }
            // Counts the plays found, each of which recordAborted has aborted.
            return activeIds.size();
        }

        /**
         * Acknowledges pending terminal entries that belong neither to the given session and command nor
         * to the given base session of that command.
         *
         * @return the number of entries acknowledged
         */
        public final synchronized int dismissUnmatched(long expectedSessionEpoch, long expectedSubscriberEpoch,
                                                 String preserveSessionId, String preserveCommandId,
                                                 String preserveBaseSessionId) {
            // Only completed or aborted entries that are neither acknowledged nor rejected are
            // considered.
            int changed = 0;
            String keepSession = trimOrEmpty(preserveSessionId);
            String keepCommand = trimOrEmpty(preserveCommandId);
            for (PlaybackRecord entry : entries.values()) {
                if ((!entry.completed && !entry.aborted)
                        || entry.terminalAcknowledged || entry.rejected) {
                    continue;
                }
                boolean exactOwner = keepSession.equals(entry.sessionId)
                        && keepCommand.equals(entry.runId);
                // A null or empty base id turns base matching off. The "" fallback passed to
                // extractBaseText keeps an entry with no base from ever matching.
                boolean sameBaseOwner = !trimOrEmpty(preserveBaseSessionId).isEmpty()
                        && keepCommand.equals(entry.runId)
                        && preserveBaseSessionId.equals(extractBaseText(entry, ""));
                // Entries of the exact session and command stay pending.
                if (exactOwner && entry.sessionEpoch == expectedSessionEpoch
                        && entry.subscriberEpoch == expectedSubscriberEpoch
                        || exactOwner) {
                    continue;
                }
                if (sameBaseOwner) {
                    // A base-session match stays pending.
                    continue;
                }
                entry.terminalAcknowledged = true;
                changed++;
            }
            if (changed > 0) {
                schedulePersist();
            }
            return changed;
        }

        /** The entry of a play id, or null. */
        public final synchronized PlaybackRecord find(String playId) {
            return entries.get(trimOrEmpty(playId));
        }

        /** Persists a change made to an entry found with find. */
        public final void update(PlaybackRecord record) {
            schedulePersist();
        }

        /** Writes the ledger synchronously, waiting up to two seconds for the write. */
        public final void flushDurably() {
            // Must not be called while holding this object's lock: persistNow needs that lock on
            // the worker, so the wait would run into the timeout. A failed write or a timeout
            // throws IllegalStateException.
            try {
                if (!executor.submit(this::persistNow).get(2L, TimeUnit.SECONDS)) {
                    throw new IllegalStateException("Durable ledger flush write was rejected");
                }
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Durable ledger flush interrupted", exception);
            } catch (ExecutionException | TimeoutException exception) {
                throw new IllegalStateException("Durable ledger flush failed", exception);
            }
        }

        /**
         * Snapshots the marker ids and the pending and in-flight play ids, limited to the given session
         * and command unless {@code sessionId} is null.
         */
        public final synchronized DurableState snapshotFor(String sessionId, String commandId) {
            ArrayList<String> pending = new ArrayList<>();
            ArrayList<String> inFlight = new ArrayList<>();
            for (PlaybackRecord entry : entries.values()) {
                // With a null sessionId every entry counts; otherwise commandId must not be null.
                boolean current = sessionId == null
                        || entry != null
                        && sessionId.equals(entry.sessionId)
                        && commandId.equals(entry.runId);
                if (!current) {
                    continue;
                }
                // Only completed entries count as pending here, while listPending also lists
                // aborted ones.
                if (entry.completed && !entry.terminalAcknowledged && !entry.rejected) {
                    pending.add(entry.playId);
                } else if (entry.started && !entry.completed && !entry.aborted) {
                    inFlight.add(entry.playId);
                }
            }
            // A marker may name an id already trimmed away; get then returns null.
            PlaybackRecord started = entries.get(startedPlayId);
            PlaybackRecord queued = entries.get(queuedPlayId);
            PlaybackRecord completed = entries.get(completedPlayId);
            PlaybackRecord aborted = entries.get(abortedPlayId);
            // Prepared and started markers count only while their entry is still running; the others unless rejected.
            return new DurableState(
                    resolveIfMatches(started == null || started.rejected || started.completed || started.aborted
                                    ? "" : startedPlayId,
                            sessionId, commandId),
                    resolveIfMatches(queued == null || queued.rejected || queued.completed || queued.aborted
                                    ? "" : queuedPlayId,
                            sessionId, commandId),
                    resolveIfMatches(completed != null && completed.rejected ? "" : completedPlayId,
                            sessionId, commandId),
                    resolveIfMatches(aborted != null && aborted.rejected ? "" : abortedPlayId,
                            sessionId, commandId),
                    pending,
                    inFlight
            );
        }

        /** Lists the started, not yet ended play ids of the given session and command. */
        public final synchronized List<String> findActiveIds(String sessionId, String commandId) {
            // Null ids match entries whose id is empty.
            String expectedSession = trimOrEmpty(sessionId);
            String expectedCommand = trimOrEmpty(commandId);
            ArrayList<String> active = new ArrayList<>();
            for (PlaybackRecord entry : entries.values()) {
                if (!entry.started || entry.completed || entry.aborted
                        || !expectedSession.equals(entry.sessionId)
                        || !expectedCommand.equals(entry.runId)) {
                    continue;
                }
                active.add(entry.playId);
            }
            // Read-only copy; recoverStaleProcesses copies it again before adding to it.
            return Collections.unmodifiableList(active);
        }

        /** Lists completed or aborted entries that are not yet acknowledged or rejected. */
        public final synchronized List<PlaybackRecord> listPending() {
            // Returns the ledger's own entry objects, so changing them changes the ledger.
            ArrayList<PlaybackRecord> pending = new ArrayList<>();
            for (PlaybackRecord entry : entries.values()) {
                if (!(entry.completed || entry.aborted)
                        || entry.terminalAcknowledged || entry.rejected) {
                    continue;
                }
                pending.add(entry);
            }
            return Collections.unmodifiableList(pending);
        }

        /** Whether the entry for {@code playId} has completed or aborted. */
        public final synchronized boolean isTerminal(String playId) {
            PlaybackRecord entry = entries.get(trimOrEmpty(playId));
            return entry != null && (entry.completed || entry.aborted);
        }

        /** Whether the entry for {@code playId} has been started. */
        public final synchronized boolean isStarted(String playId) {
            // playId must not be null.
            PlaybackRecord entry = entries.get(playId.trim());
            return entry != null && entry.started;
        }

        /**
         * Flags a receipt that is already held by an entry of another session of the same command.
         *
         * @param receiptId the receipt id to look up
         * @param playId    the play id the entry must have, or empty for any
         * @return whether such an entry exists
         */
        public final synchronized boolean hasConflictingEntry(String receiptId, String playId,
                                                        String sessionId, String commandId) {
            // An empty receipt id never conflicts. Once a receipt matches, sessionId and commandId
            // must not be null.
            if (trimOrEmpty(receiptId).isEmpty()) {
                return false;
            }
            for (PlaybackRecord entry : entries.values()) {
                if (!receiptId.equals(entry.receiptId)) {
                    continue;
                }
                // An empty playId matches every entry with this receipt.
                if (trimOrEmpty(playId).isEmpty() || playId.equals(entry.playId)) {
                    if (!sessionId.equals(entry.sessionId) && commandId.equals(entry.runId)) {
                        return true;
                    }
                }
            }
            return false;
        }

        /** Acknowledges a completed or aborted entry so it is no longer pending. */
        public final synchronized void dismissTerminal(String playId) {
            String cleanId = trimOrEmpty(playId);
            if (cleanId.isEmpty()) {
                return;
            }
            PlaybackRecord existing = entries.get(cleanId);
            if (existing == null || (!existing.completed && !existing.aborted)) {
                return;
            }
            existing.terminalAcknowledged = true;
            trimToLimit();
            schedulePersist();
        }

        /** Acknowledges an aborted entry so it is no longer pending. */
        public final synchronized void dismissAborted(String playId) {
            // playId must not be null.
            String cleanId = playId.trim();
            if (cleanId.isEmpty()) {
                return;
            }
            PlaybackRecord existing = entries.get(cleanId);
            // Completed entries are not acknowledged here; dismissTerminal covers both outcomes.
            if (existing == null || !existing.aborted) {
                return;
            }
            existing.terminalAcknowledged = true;
            trimToLimit();
            schedulePersist();
        }

        /** Marks a play as accepted and acknowledged, creating its entry if needed. */
        public final synchronized void setFinalMarker(String playId) {
            // playId must not be null.
            String markerId = playId.trim();
            if (markerId.isEmpty()) {
                return;
            }
            PlaybackRecord entry = entries.get(markerId);
            // A missing entry is created with no reference, no MIME type and fence 0. It is
            // acknowledged at once, so it never shows as pending.
            if (entry == null) {
                entry = new PlaybackRecord(markerId, "", "", 0L);
                entries.put(markerId, entry);
            }
            entry.accepted = true;
            entry.terminalAcknowledged = true;
            abortedPlayId = markerId;
            // Adding an entry can push the oldest one out.
            trimToLimit();
            schedulePersist();
        }

        /**
         * Marks the first pending terminal entry with this receipt id (and play id, when given) as rejected.
         */
        public final synchronized boolean rejectEntry(String receiptId, String playId, String reason) {
            String cleanId = trimOrEmpty(receiptId);
            if (cleanId.isEmpty()) {
                return false;
            }
            // Entries are tried oldest first, and only the first that matches and is still pending
            // is rejected.
            for (PlaybackRecord entry : entries.values()) {
                if (!cleanId.equals(entry.receiptId)
                        || !(trimOrEmpty(playId).isEmpty()
                        || trimOrEmpty(playId).equals(entry.playId))) {
                    continue;
                }
                if (!(entry.completed || entry.aborted)
                        || entry.terminalAcknowledged || entry.rejected) {
                    continue;
                }
                entry.rejected = true;
                entry.rejectionCode = trimOrEmpty(reason);
                schedulePersist();
                return true;
            }
            return false;
        }

        /** Queues at most one background write at a time. */
        public final void schedulePersist() {
            // A second call while a write is queued is dropped. The queued write takes its
            // snapshot when it runs, so it includes the newer change.
            if (!persistScheduled.compareAndSet(false, true)) {
                return;
            }
            try {
                executor.execute(this::persistNow);
            } catch (RejectedExecutionException exception) {
                // Cleared so a later call can queue again.
                persistScheduled.set(false);
                Log.e(TAG, "Durable ledger persist submission rejected", exception);
            }
        }

        /** Writes the record in a single file, returning whether it made it to disk. */
        public final boolean persistNow() {
            // Cleared before the snapshot, so a change made after the snapshot queues another
            // write instead of being lost.
            persistScheduled.set(false);
            String snapshot;
            // Entries are serialized under this object's lock, but file I/O runs outside it, under
            // the storage lock, so mutations need not wait for the disk.
            synchronized (this) {
                JSONArray array = new JSONArray();
                for (PlaybackRecord entry : entries.values()) {
                    // An entry whose toJson fails is left out of the file rather than failing the
                    // whole write.
                    try {
                        array.put(entry.toJson());
                    } catch (JSONException ignored) {
                    }
                }
                snapshot = array.toString();
            }
            boolean wrote;
            synchronized (storage) {
                FileOutputStream stream = null;
                try {
                    // The array is stored as a string under gapless_items, so the file holds JSON
                    // text inside JSON.
                    JSONObject object = new JSONObject();
                    object.put("gapless_items", snapshot);
                    // AtomicFile writes a new file and swaps it in on finishWrite. failWrite drops
                    // the partial file and keeps the previous contents.
                    stream = ((AtomicFile) storage.period).startWrite();
                    stream.write(object.toString().getBytes(StandardCharsets.UTF_8));
                    ((AtomicFile) storage.period).finishWrite(stream);
                    wrote = true;
                } catch (Exception exception) {
                    if (stream != null) {
                        ((AtomicFile) storage.period).failWrite(stream);
                    }
                    Log.e(TAG, "Durable ledger write failed", exception);
                    wrote = false;
                }
            }
            // Success re-arms the single retry.
            if (wrote) {
                persistRetryPending.set(false);
                return true;
            }
            // The first failure queues one retry. A second failure in a row stops writing until
            // the next schedulePersist call.
            if (persistRetryPending.compareAndSet(false, true)) {
                Log.e(TAG, "Durable ledger persist failed; retrying once");
                schedulePersist();
            } else {
                Log.e(TAG, "Durable ledger persist failed again; giving up until the next change");
            }
            return false;
        }

        /**
         * Marks a play as aborted unless it has already completed or aborted.
         *
         * @return whether the entry became aborted
         */
        public final boolean recordAborted(GaplessTrack track,
                                      String playId,
                                      String reason,
                                      long acousticMs,
                                      long fence,
                                      String receiptId,
                                      long abortedAtMillis,
                                      int queueDepth,
                                      LedgerRecordData data) {
            // Does not take this object's lock itself; recoverStaleProcesses calls it inside its
            // synchronized block.
            String cleanId = trimOrEmpty(playId);
            if (cleanId.isEmpty()) {
                return false;
            }
            PlaybackRecord entry = entries.get(cleanId);
            // An unknown play gets a new entry with the given fence, and with the track's
            // reference and MIME type when a track is given.
            if (entry == null) {
                entry = track == null
                        ? new PlaybackRecord(cleanId, "", "", fence)
                        : new PlaybackRecord(cleanId, track.reference, track.mimeType, fence);
                entries.put(cleanId, entry);
            }
            // Track fields are copied before the terminal check, so they update even when the
            // abort itself is ignored.
            if (track != null) {
                PlaybackRecord.copyFrom(entry, track);
            }
            // The first terminal outcome wins; a later completed or aborted call returns false.
            if (entry.completed || entry.aborted) {
                Log.i(TAG, "Ignoring aborted for an already terminal playId: " + cleanId);
                return false;
            }
            entry.aborted = true;
            entry.abortReason = trimOrEmpty(reason);
            entry.acousticMs = Math.max(0L, acousticMs);
            entry.receiptId = trimOrEmpty(receiptId);
            // The abort time is stored in completedAtMillis; zero or negative means now.
            entry.completedAtMillis = abortedAtMillis > 0L ? abortedAtMillis : System.currentTimeMillis();
            // A negative depth keeps the stored value.
            if (queueDepth >= 0) {
                entry.queueDepth = queueDepth;
            }
            copyRecordFields(entry, data);
            trimToLimit();
            schedulePersist();
            return true;
        }

        /** Clears the started mark of a play that has not yet completed or aborted. */
        public final synchronized void unqueue(String playId) {
            String cleanId = trimOrEmpty(playId);
            if (cleanId.isEmpty()) {
                return;
            }
            PlaybackRecord entry = entries.get(cleanId);
            if (entry == null || !entry.started || entry.completed || entry.aborted) {
                return;
            }
            // Only a still-running play can be unqueued, and the queued marker is cleared only
            // when it names this play.
            entry.started = false;
            entry.startedAtMillis = 0L;
            if (cleanId.equals(queuedPlayId)) {
                queuedPlayId = "";
            }
            schedulePersist();
        }

        /** Marks a track as prepared unless it has already completed or aborted. */
        public final synchronized void markStarted(GaplessTrack track) {
            if (track == null) {
                return;
            }
            String cleanId = trimOrEmpty(track.token);
            if (cleanId.isEmpty()) {
                return;
            }
            // A new entry takes the track's endOffset as its fence.
            PlaybackRecord entry = entries.get(cleanId);
            if (entry == null) {
                entry = new PlaybackRecord(
                        cleanId,
                        track.reference,
                        track.mimeType,
                        track.endOffset
                );
                entries.put(cleanId, entry);
            }
            // Terminal plays stay unchanged, and the prepared marker stays where it was.
            if (entry.completed || entry.aborted) {
                return;
            }
            entry.prepared = true;
            PlaybackRecord.copyFrom(entry, track);
            startedPlayId = cleanId;
            trimToLimit();
            schedulePersist();
        }

        /**
         * Marks a track as started on the given device session.
         *
         * @return false if it was already started, completed or aborted
         */
        public final synchronized boolean markQueued(GaplessTrack track, long startedAtMillis, String deviceSessionId) {
            if (track == null) {
                return false;
            }
            String cleanId = trimOrEmpty(track.token);
            if (cleanId.isEmpty()) {
                return false;
            }
            PlaybackRecord entry = entries.get(cleanId);
            if (entry == null) {
                entry = new PlaybackRecord(
                        cleanId,
                        track.reference,
                        track.mimeType,
                        track.endOffset
                );
                entries.put(cleanId, entry);
            }
            // Only the first start counts, so a repeat call returns false and keeps the first
            // start time.
            if (entry.started || entry.completed || entry.aborted) {
                return false;
            }
            entry.started = true;
            // A zero or negative start time means now.
            entry.startedAtMillis = startedAtMillis <= 0L ? System.currentTimeMillis() : startedAtMillis;
            PlaybackRecord.copyFrom(entry, track);
            // This id feeds extractBaseText and the superseding step of recoverStaleProcesses.
            entry.deviceSessionId = trimOrEmpty(deviceSessionId);
            queuedPlayId = cleanId;
            trimToLimit();
            schedulePersist();
            return true;
        }

        /** Marks a play as completed unless it has already completed or aborted. */
        public final synchronized boolean recordCompleted(String playId,
                                        long acousticMs,
                                        long fence,
                                        String receiptId,
                                        long completedAtMillis,
                                        int queueDepth,
                                        long tailUnplayedMs,
                                        LedgerRecordData data) {
            String cleanId = trimOrEmpty(playId);
            if (cleanId.isEmpty()) {
                return false;
            }
            PlaybackRecord entry = entries.get(cleanId);
            if (entry == null) {
                // Created with an empty reference and MIME type, since no track is passed.
                entry = new PlaybackRecord(cleanId, "", "", fence);
                entries.put(cleanId, entry);
            }
            if (entry.completed || entry.aborted) {
                Log.i(TAG, "Ignoring completed for an already terminal playId: " + cleanId);
                return false;
            }
            entry.completed = true;
            entry.acousticMs = Math.max(0L, acousticMs);
            entry.receiptId = trimOrEmpty(receiptId);
            entry.completedAtMillis = completedAtMillis > 0L ? completedAtMillis : System.currentTimeMillis();
            if (queueDepth >= 0) {
                entry.queueDepth = queueDepth;
            }
            // A negative tail keeps the stored value.
            if (tailUnplayedMs >= 0L) {
                entry.tailUnplayedMs = tailUnplayedMs;
            }
            copyRecordFields(entry, data);
            completedPlayId = cleanId;
            trimToLimit();
            schedulePersist();
            return true;
        }

        /** Drops oldest entries until bounds are satisfied. */
        public final void trimToLimit() {
            // LinkedHashMap keeps first-insertion order, and putting an existing key again does
            // not move it, so the first key is the oldest entry. Example: with 257 entries, one
            // pass removes the first. Pending entries can be dropped too.
            while (entries.size() > LEDGER_MAX_ITEMS) {
                Iterator<String> keys = entries.keySet().iterator();
                keys.next();
                keys.remove();
            }
        }

        /**
         * Returns {@code playId} if its entry belongs to the given session and command, or if
         * {@code sessionId} is null; otherwise an empty string.
         */
        public final String resolveIfMatches(String playId, String sessionId, String commandId) {
            // With a null sessionId the id is returned unchecked, even if it is empty or unknown.
            PlaybackRecord entry = entries.get(playId);
            return sessionId == null || entry != null
                    && sessionId.equals(entry.sessionId)
                    && commandId.equals(entry.runId)
                    ? playId : "";
        }

        /** Increments the retry count and persists it before another delivery attempt. */
        public final synchronized void recordAttempt(String playId) {
            // Unknown plays are ignored rather than created.
            PlaybackRecord entry = entries.get(trimOrEmpty(playId));
            if (entry == null) {
                return;
            }
            entry.retryCount++;
            entry.lastSentAtMillis = System.currentTimeMillis();
            schedulePersist();
        }
    }
