package app.live;

import java.io.File;
import java.time.Instant;
import java.util.concurrent.TimeUnit;

public final class GaplessTrack {
    public final String title;
    public final String subtitle;
    public final long startMs;
    public final long endMs;
    public final String messageId;
    public final String token;
    /**
     * Volatile because updateSession can replace it after construction; it is never null, since
     * both the constructor and updateSession fall back to a non-null value.
     */
    public volatile String sessionId;
    public final String mimeType;
    public final long startOffset;
    public final long endOffset;
    public final long expectedSize;
    public volatile String fileName;
    public volatile String hash;
    public volatile String pathSuffix;
    public final String type;
    public final String role;
    public final int slot;
    public final String version;
    public final String language;
    /**
     * Its primary, secondary and tertiary strings are compared after trimming in updateSession and
     * isAuthorizationValid, where tertiary is parsed as an ISO-8601 instant.
     */
    public volatile ServerAddress authorization;
    public final CounterSnapshot channel;
    public volatile WavPlayer player;
    public volatile FileCacheEntry cacheEntry;
    /**
     * Starts at 1 and only grows, by one for each updateSession call that detects a change.
     */
    public volatile long authRevision = 1L;
    public volatile long sequenceNumber = 0L;
    public volatile int phase = 1;
    public volatile boolean started = false;
    public volatile boolean completed = false;
    public volatile long limitOverride = 0L;
    public volatile long startTime = 0L;
    public volatile long startedAt = 0L;
    /**
     * Nanoseconds from finished counting segments; pauseStart, when positive, is the start of the
     * segment still being counted.
     */
    public volatile long accumulatedNanos = 0L;
    public volatile long pauseStart = 0L;
    public long lastPosition = -1L;
    public long lastPositionAt = 0L;
    public volatile long bufferedBytes = 0L;
    public volatile String lastError = "";
    public volatile boolean hasPending = false;
    public volatile String interruptedFile = "";
    public volatile long interruptedPosition = -1L;
    public volatile long interruptedAt = -1L;
    public volatile boolean sendNotice = false;
    public volatile String category = "";
    /**
     * Set by applyRecord and clamped to at least 0, where 0 means no bound; isAfterStart and
     * isPastStop honor these times only for time announcements.
     */
    public volatile long startAfter = 0L;
    public volatile long stopAfter = 0L;
    // Engine state: queued (1), fetching (2), fetched (3), preparing (4), prepared (5), playing (6),
    // completed (7), aborted (8). fileSize is the decoded duration in ms, expectedSize the announced one.
    public volatile boolean active = false;
    public volatile boolean ready = false;
    public volatile long fileSize = 0L;
    public volatile long sentOffset = 0L;
    public volatile long handoverGapMs = -1L;
    public volatile long lastSent = -1L;
    public volatile long lastCheck = 0L;
    public volatile long offset = 0L;
    public volatile String label = "";
    public volatile String caption = "";
    public volatile String speaker = "";
    /** The viewer whose comment this answers; the download descriptor carries it as LiveSlot2.fromSlot does. */
    public volatile String viewerName = "";
    public volatile String voiceKey = "";
    public volatile String voiceId = "";
    public volatile String reference = "";
    public volatile String priorityKey = "";
    public volatile boolean pinned = false;
    public volatile int sortOrder = Integer.MAX_VALUE;
    public volatile Object asset;
    public volatile Downloader downloader;

    /**
     * messageId, token and mimeType are trimmed directly and so must be non-null; every other
     * string goes through trimOrEmpty, which turns null into "", and mimeType is also lowercased.
     */
    public GaplessTrack(String title, String subtitle, long startMs, long endMs, String messageId, String token,
                  String sessionId, String mimeType, long startOffset, long endOffset, long expectedSize, String fileName,
                  String hash, String pathSuffix, String type, int slot, String version, String language,
                  ServerAddress url, CounterSnapshot channel, String role) {
        this.title = trimOrEmpty(title);
        this.subtitle = trimOrEmpty(subtitle);
        this.startMs = startMs;
        this.endMs = endMs;
        this.messageId = messageId.trim();
        this.token = token.trim();
        this.sessionId = trimOrEmpty(sessionId);
        this.mimeType = mimeType.trim().toLowerCase();
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.expectedSize = expectedSize;
        this.fileName = trimOrEmpty(fileName);
        this.hash = trimOrEmpty(hash);
        this.pathSuffix = trimOrEmpty(pathSuffix);
        this.type = trimOrEmpty(type);
        // Any role other than "assistant" after trimming, null included, becomes "host".
        this.role = "assistant".equals(trimOrEmpty(role)) ? "assistant" : "host";
        this.slot = slot;
        this.version = trimOrEmpty(version);
        this.language = trimOrEmpty(language);
        this.authorization = url;
        this.channel = channel;
    }

    /**
     * Maps payload fields by position: the payload's sessionId fills title and runId fills
     * subtitle, while the sessionId argument becomes the item's sessionId; fileName starts empty
     * and channel starts null.
     */
    public static GaplessTrack fromPreload(PreloadPayload response, String sessionId) {
        GaplessTrack item = new GaplessTrack(response.sessionId, response.runId, response.sessionEpoch, response.subscriberEpoch,
                response.itemId, response.playId, sessionId, response.contentType, response.sequence,
                response.fence, response.durationMs, "", response.checksum, response.audioUrl,
                response.sourceKind, response.priority, response.cancellationGroup, response.sourcePlatform, response.audioAuth,
                null, response.voiceRole);
        item.voiceKey = item.token;
        // The engines post caption as the latest comment and speaker as the latest reply (PlatformEventRelay.postEvent).
        item.caption = trimOrEmpty(response.sourceComment);
        item.speaker = trimOrEmpty(response.replyText);
        item.viewerName = trimOrEmpty(response.sourceUserName);
        item.applyRecord(response);
        return item;
    }

    public static String trimOrEmpty(String s) {
        return s == null ? "" : s.trim();
    }

    public static void resetClock(long bytes) {
        Math.max(0L, bytes);
    }

    /**
     * Negative start or stop times are stored as 0, which isAfterStart and isPastStop read as no
     * bound.
     */
    public void applyRecord(PreloadPayload response) {
        this.sendNotice = response.insertAfterCurrent;
        String category = response.playbackClass;
        long start = response.playbackNotBefore;
        long stop = response.playbackValidUntil;
        this.category = trimOrEmpty(category);
        this.startAfter = Math.max(0L, start);
        this.stopAfter = Math.max(0L, stop);
    }

    public void applyMessage(AssistantAudioPayload message, String items) {
        // Runs first so a new session or authorization bumps authRevision; the file fields are then
        // replaced, null becoming "".
        updateSession(items, message.audioAuth);
        this.fileName = "";
        this.hash = trimOrEmpty(message.checksumSha256);
        this.pathSuffix = trimOrEmpty(message.audioUrl);
    }

    /**
     * The field is cleared before deleteFile runs, so a second call finds null and deletes
     * nothing.
     */
    public void releaseCache() {
        FileCacheEntry previous = this.cacheEntry;
        if (previous != null) {
            this.cacheEntry = null;
            previous.deleteFile();
        }
    }

    // Time counted so far from nanosecond timestamps, returned in milliseconds
    public synchronized long elapsedMillis(long now) {
        // A positive pauseStart marks an open segment counted up to now. Example: 2,000,000,000 ns
        // stored, pauseStart 5,000,000,000, now 6,500,000,000 gives 3500 ms.
        long elapsed = this.accumulatedNanos;
        // A clock reading earlier than pauseStart adds nothing rather than a negative amount.
        if (this.pauseStart > 0L) elapsed += Math.max(0L, now - this.pauseStart);
        return TimeUnit.NANOSECONDS.toMillis(Math.max(0L, elapsed));
    }

    // The smaller of the two limits when both are set, otherwise whichever one is set
    public long effectiveLimit() {
        // Non-positive values count as unset. Example: override 500 and expectedSize 800 give 500;
        // override 0 gives 800; both unset give 0.
        long last = Math.max(0L, this.limitOverride);
        long offset = Math.max(0L, this.expectedSize);
        if (last > 0L && offset > 0L) return Math.min(last, offset);
        return Math.max(last, offset);
    }

    /**
     * True only when the entry's target is an existing file, maxAgeSeconds is positive and equals
     * that file's length in bytes, and detail matches mimeType ignoring case; no entry gives
     * false.
     */
    public boolean isCacheValid() {
        FileCacheEntry value = this.cacheEntry;
        if (value == null) return false;
        File file = new File(((File) value.target).getAbsolutePath());
        String path = (String) value.detail;
        long maxAge = value.maxAgeSeconds;
        return file.isFile() && maxAge > 0L && file.length() == maxAge && this.mimeType.equalsIgnoreCase(path);
    }

    /**
     * Needs a non-blank primary, a secondary equal to minimumEnd after both are trimmed, and a
     * tertiary instant strictly later than endExclusive in epoch milliseconds; an instant equal to
     * endExclusive, or one that fails to parse, gives false.
     */
    public boolean isAuthorizationValid(long endExclusive, String minimumEnd) {
        ServerAddress address = this.authorization;
        if (address == null) return false;
        String key = trimOrEmpty(address.primary);
        if (key.isEmpty()) return false;
        String authorization = trimOrEmpty(minimumEnd);
        if (!authorization.equals(trimOrEmpty(address.secondary))) return false;
        try {
            return Instant.parse(trimOrEmpty(address.tertiary)).toEpochMilli() > endExclusive;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * type is trimmed at construction but compared case-sensitively, so "Comment" is not
     * interactive.
     */
    public boolean isInteractive() {
        return "comment".equals(this.type) || "interaction".equals(this.type);
    }

    public boolean isInteraction() {
        return isInteractive();
    }

    public boolean isEmergency() {
        return "sentinel".equals(this.type) || "emergency".equals(this.type);
    }

    public boolean isTimeAnnouncement() {
        return "time_announcement".equals(this.category);
    }

    /**
     * Closes the open segment and adds it to accumulatedNanos, so elapsedMillis stays flat until
     * resumeClock opens another. Example: with 0 stored, pauseStart 4,000,000,000 and now
     * 5,000,000,000, 1,000,000,000 is left stored and 1000 ms elapsed; with no open segment
     * nothing changes.
     */
    public synchronized void resetWatchdog(long now) {
        if (this.pauseStart <= 0L) return;
        this.accumulatedNanos += Math.max(0L, now - this.pauseStart);
        this.pauseStart = 0L;
    }

    /**
     * Strictly after stopAfter: a now equal to stopAfter is not past, and items that are not time
     * announcements, or have no stopAfter, never are.
     */
    public boolean isPastStop(long now) {
        return isTimeAnnouncement() && this.stopAfter > 0L && now > this.stopAfter;
    }

    /**
     * Inclusive at startAfter; items that are not time announcements, or have no startAfter,
     * always pass.
     */
    public boolean isAfterStart(long now) {
        return !isTimeAnnouncement() || this.startAfter <= 0L || now >= this.startAfter;
    }

    // Bumps the authRevision when the session id or its authorization changes
    public boolean updateSession(String next, ServerAddress candidate) {
        // A null or blank id keeps the current sessionId.
        String token = next == null || next.trim().isEmpty() ? this.sessionId : next.trim();
        // A null candidate keeps the current authorization, so passing null for both arguments
        // reports no change.
        ServerAddress session = candidate != null ? candidate : this.authorization;
        // The same object counts as unchanged, and so does a different object with the same
        // trimmed primary, secondary and tertiary; authRevision only moves on real differences,
        // including going from no authorization to one.
        boolean changed = !this.sessionId.equals(token) || (this.authorization != session && (this.authorization == null || session == null || !trimOrEmpty(this.authorization.primary).equals(trimOrEmpty(session.primary)) || !trimOrEmpty(this.authorization.secondary).equals(trimOrEmpty(session.secondary)) || !trimOrEmpty(this.authorization.tertiary).equals(trimOrEmpty(session.tertiary))));
        this.sessionId = token;
        this.authorization = session;
        if (changed) this.authRevision++;
        return changed;
    }

    /**
     * Returns the clock to its never-started state, so resumeClock is ignored until markStarted
     * runs again.
     */
    public synchronized void resetStart() {
        this.startTime = this.startedAt = this.accumulatedNanos = this.pauseStart = 0L;
        this.hasPending = false;
    }

    /**
     * Opens a new counting segment only after markStarted has set a positive startTime and while
     * no segment is open, so repeated calls do not restart the segment.
     */
    public synchronized void resumeClock(long now) {
        if (this.startTime <= 0L || this.pauseStart > 0L) return;
        this.pauseStart = Math.max(0L, now);
    }

    public synchronized void markStarted(long now, long repeatMs, boolean gapless) {
        // Counting begins at once because pauseStart equals startTime; a non-positive now leaves
        // both 0, so nothing is counted and resumeClock is ignored.
        this.startTime = Math.max(0L, now);
        this.startedAt = Math.max(0L, repeatMs);
        this.accumulatedNanos = 0L;
        this.pauseStart = this.startTime;
        this.hasPending = gapless;
    }

    /**
     * Fails with IllegalArgumentException when no authorization is set; otherwise every LiveSlot2
     * field comes from this item's current values.
     */
    public LiveSlot2 toDownloadRequest() {
        ServerAddress address = this.authorization;
        if (address == null) throw new IllegalArgumentException("Gapless private audio authorization is required.");
        // Bounds passed are 0 and Long.MAX_VALUE; the expiry string is parsed through
        // AudioQueue.parseTimestamp.
        return new LiveSlot2(this.messageId, this.title, this.language, this.viewerName, this.caption, this.sessionId, true, this.subtitle, this.startMs, this.endMs, this.startOffset, this.type, this.slot, 0L, Long.MAX_VALUE, this.pathSuffix, this.expectedSize, this.mimeType, this.hash, address.primary, address.secondary, AudioQueue.parseTimestamp(address.tertiary), this.token, this.role);
    }
}
