package app.live;

import java.io.File;
import java.time.Instant;
import java.util.concurrent.TimeUnit;

/**
 * Timing fields are changed only inside this object's synchronized methods; the other volatile
 * fields are written without the lock.
 */
public final class PlaybackItem2 {
    public final String title;
    public final String subtitle;
    public final long startMs;
    public final long endMs;
    public final String messageId;
    public final String token;
    public volatile String sessionId;
    public final String mimeType;
    public final long rangeStart;
    public final long rangeEnd;
    public final long bytes;
    public volatile String fileName;
    public volatile String hash;
    public volatile String pathSuffix;
    public final String resource;
    public final String role;
    public final int slot;
    public final String version;
    public final String language;
    public volatile ServerAddress authorization;
    public final CounterSnapshot channel;
    public volatile AudioPlayer player;
    public volatile FileCacheEntry cacheEntry;
    public volatile long revision = 1L;
    public volatile long sequenceNumber = 0L;
    public volatile int status = 1;
    public volatile boolean started = false;
    public volatile boolean completed = false;
    public volatile long limitOverride = 0L;
    public volatile long startedAt = 0L;
    public volatile long startPosition = 0L;
    public volatile long accumulatedNanos = 0L;
    public volatile long resumedAt = 0L;
    public long lastPosition = -1L;
    public long lastPositionAt = 0L;
    public volatile long bufferedBytes = 0L;
    public volatile String lastError = "";
    public volatile boolean gaplessStart = false;
    public volatile String interruptedFile = "";
    public volatile long interruptedPosition = -1L;
    public volatile long interruptedAt = -1L;
    public volatile boolean sendNotice = false;
    public volatile String category = "";
    public volatile long startAfter = 0L;
    public volatile long stopAfter = 0L;

    /**
     * messageId, token and mimeType are trimmed without a null check, so null throws
     * NullPointerException; other strings become "" when null.
     */
    public PlaybackItem2(String title, String subtitle, long startMs, long endMs, String messageId, String token,
                  String sessionId, String mimeType, long rangeStart, long rangeEnd, long bytes, String fileName,
                  String hash, String pathSuffix, String resource, int slot, String version, String language,
                  ServerAddress url, CounterSnapshot channel, String role) {
        this.title = trimOrEmpty(title);
        this.subtitle = trimOrEmpty(subtitle);
        this.startMs = startMs;
        this.endMs = endMs;
        this.messageId = messageId.trim();
        this.token = token.trim();
        this.sessionId = trimOrEmpty(sessionId);
        this.mimeType = mimeType.trim().toLowerCase();
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
        this.bytes = bytes;
        this.fileName = trimOrEmpty(fileName);
        this.hash = trimOrEmpty(hash);
        this.pathSuffix = trimOrEmpty(pathSuffix);
        this.resource = trimOrEmpty(resource);
        // Any role other than "assistant" after trimming, null included, becomes "host".
        this.role = "assistant".equals(trimOrEmpty(role)) ? "assistant" : "host";
        this.slot = slot;
        this.version = trimOrEmpty(version);
        this.language = trimOrEmpty(language);
        this.authorization = url;
        this.channel = channel;
    }

    public static PlaybackItem2 fromPayload(PreloadPayload response, String sessionId) {
        PlaybackItem2 item = new PlaybackItem2(response.title, response.subtitle, response.startMs, response.endMs,
                response.messageId, response.token, sessionId, response.mimeType, response.rangeStart,
                response.rangeEnd, response.bytes, response.fileName, response.hash, response.pathSuffix,
                response.resource, response.slot, response.version, response.language, response.authorization,
                response.channel, response.role);
        item.sendNotice = response.sendNotice;
        item.applyRecord(response);
        return item;
    }

    public static String trimOrEmpty(String s) {
        return s == null ? "" : s.trim();
    }

    public static void clampToZero(long bytes) {
        Math.max(0L, bytes);
    }

    public void applyRecord(PreloadPayload response) {
        this.sendNotice = response.sendNotice;
        String category = response.category;
        long start = response.startAfter;
        long stop = response.stopAfter;
        this.category = trimOrEmpty(category);
        // Negative bounds are clamped to 0, which isAfterStart and isPastStop treat as no bound.
        this.startAfter = Math.max(0L, start);
        this.stopAfter = Math.max(0L, stop);
    }

    public void applyMessage(AssistantAudioPayload message, String items) {
        // Runs first so a new session or authorization bumps revision; the file fields are then
        // replaced, null becoming "".
        updateSession(items, message.authorization);
        this.fileName = trimOrEmpty(message.fileName);
        this.hash = trimOrEmpty(message.hash);
        this.pathSuffix = trimOrEmpty(message.pathSuffix);
    }

    public void releaseCache() {
        // The field is read once so the null check and the delete use the same entry, and it is
        // cleared before the file is deleted.
        FileCacheEntry previous = this.cacheEntry;
        if (previous != null) {
            this.cacheEntry = null;
            previous.deleteFile();
        }
    }

    // Time counted so far from nanosecond timestamps, returned in milliseconds
    public synchronized long elapsedMillis(long now) {
        // A positive resumedAt marks an open segment counted up to now. Example: 2,000,000,000 ns
        // stored, resumedAt 5,000,000,000, now 6,500,000,000 gives 3500 ms.
        long elapsed = this.accumulatedNanos;
        if (this.resumedAt > 0L) elapsed += Math.max(0L, now - this.resumedAt);
        return TimeUnit.NANOSECONDS.toMillis(Math.max(0L, elapsed));
    }

    // The smaller of the two limits when both are set, otherwise whichever one is set
    public long effectiveLimit() {
        // Non-positive values count as unset. Example: override 500 and bytes 800 give 500;
        // override 0 gives 800; both unset give 0.
        long last = Math.max(0L, this.limitOverride);
        long offset = Math.max(0L, this.bytes);
        if (last > 0L && offset > 0L) return Math.min(last, offset);
        return Math.max(last, offset);
    }

    public boolean isCacheValid() {
        FileCacheEntry value = this.cacheEntry;
        if (value == null) return false;
        File file = new File(((File) value.file).getAbsolutePath());
        String path = (String) value.key;
        long maxAge = value.maxAgeSeconds;
        // Valid only if the file exists, its length equals a positive maxAgeSeconds, and the entry
        // key matches mimeType ignoring case.
        return file.isFile() && maxAge > 0L && file.length() == maxAge && this.mimeType.equalsIgnoreCase(path);
    }

    public boolean isAuthorizationValid(long endExclusive, String minimumEnd) {
        ServerAddress address = this.authorization;
        if (address == null) return false;
        // Requires a non-blank token, a scope equal to minimumEnd after trimming, and an ISO-8601
        // expiresAt strictly later than endExclusive; a blank or unparsable expiry yields false.
        String key = trimOrEmpty(address.token);
        if (key.isEmpty()) return false;
        String authorization = trimOrEmpty(minimumEnd);
        if (!authorization.equals(trimOrEmpty(address.scope))) return false;
        try {
            return Instant.parse(trimOrEmpty(address.expiresAt)).toEpochMilli() > endExclusive;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isInteractive() {
        return "comment".equals(this.resource) || "interaction".equals(this.resource);
    }

    public boolean isEmergency() {
        return "sentinel".equals(this.resource) || "emergency".equals(this.resource);
    }

    public boolean isTimeAnnouncement() {
        return "time_announcement".equals(this.category);
    }

    /**
     * Folds the open segment into accumulatedNanos and stops counting; does nothing when no
     * segment is open.
     */
    public synchronized void resumeAt(long now) {
        if (this.resumedAt <= 0L) return;
        this.accumulatedNanos += Math.max(0L, now - this.resumedAt);
        this.resumedAt = 0L;
    }

    public boolean isPastStop(long now) {
        // Only time announcements expire; stopAfter 0 means never, and now equal to stopAfter is
        // not yet past.
        return isTimeAnnouncement() && this.stopAfter > 0L && now > this.stopAfter;
    }

    public boolean isAfterStart(long now) {
        // Items other than time announcements are always eligible; startAfter is inclusive and 0
        // means no lower bound.
        return !isTimeAnnouncement() || this.startAfter <= 0L || now >= this.startAfter;
    }

    // Bumps the revision when the session id or its authorization changes
    public boolean updateSession(String next, ServerAddress candidate) {
        // A blank next keeps the current sessionId, and a null candidate keeps the current
        // authorization.
        String token = next == null || next.trim().isEmpty() ? this.sessionId : next.trim();
        ServerAddress session = candidate != null ? candidate : this.authorization;
        // A different ServerAddress with the same trimmed token, scope and expiresAt does not
        // count as a change.
        boolean changed = !this.sessionId.equals(token) || (this.authorization != session && (this.authorization == null || session == null || !trimOrEmpty(this.authorization.token).equals(trimOrEmpty(session.token)) || !trimOrEmpty(this.authorization.scope).equals(trimOrEmpty(session.scope)) || !trimOrEmpty(this.authorization.expiresAt).equals(trimOrEmpty(session.expiresAt))));
        this.sessionId = token;
        this.authorization = session;
        if (changed) this.revision++;
        return changed;
    }

    public synchronized void reset() {
        // lastPosition and lastPositionAt are left as they are.
        this.startedAt = this.startPosition = this.accumulatedNanos = this.resumedAt = 0L;
        this.gaplessStart = false;
    }

    public synchronized void pauseAt(long now) {
        // Opens a counting segment at now; ignored before start or while a segment is already
        // open.
        if (this.startedAt <= 0L || this.resumedAt > 0L) return;
        this.resumedAt = Math.max(0L, now);
    }

    public synchronized void start(long now, long repeatMs, boolean gapless) {
        // Counting begins at once because resumedAt equals startedAt; a non-positive now leaves
        // both 0, so nothing is counted and pauseAt is ignored.
        this.startedAt = Math.max(0L, now);
        this.startPosition = Math.max(0L, repeatMs);
        this.accumulatedNanos = 0L;
        this.resumedAt = this.startedAt;
        this.gaplessStart = gapless;
    }

    public TrackDescriptor toTrack() {
        ServerAddress address = this.authorization;
        if (address == null) throw new IllegalArgumentException("Gapless private audio authorization is required.");
        // Bounds passed are 0 and Long.MAX_VALUE; the expiry string is parsed through
        // TimestampParser.
        return new TrackDescriptor(this.messageId, this.title, this.pathSuffix, this.hash, this.fileName, this.sessionId, true, this.subtitle, this.startMs, this.endMs, this.rangeStart, this.resource, this.slot, 0L, Long.MAX_VALUE, this.language, this.bytes, this.version, this.mimeType, address.token, address.scope, TimestampParser.parse(address.expiresAt), this.token, this.role);
    }
}
