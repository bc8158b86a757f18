package app.live;

/**
 * Carries the playback evidence that is copied onto a {@link PlaybackRecord}.
 */
public final class LedgerRecordData {
    /**
     * All strings pass through LedgerText.clean. Some durations are clamped at zero, and other
     * numbers are kept as given.
     */
    public final String playId;
    public final String sessionId;
    public final String sourceId;
    public final String trackId;
    public final String deviceId;
    public final long startedAtMillis;
    public final long endedAtMillis;
    public final boolean isLive;
    public final long position;
    public final long duration;
    public final String title;
    public final String artist;
    public final String album;
    public final long volume;
    public final long bufferMillis;
    public final long seekCount;
    public final long stallMillis;
    public final long rebufferMillis;
    public final long latencyMillis;
    public final long bitrate;
    public final long width;
    public final long height;
    public final long fps;
    public final long droppedFrames;
    public final String errorText;
    public final String errorCode;
    public final String errorDetail;
    public final boolean hasError;
    public final long retryDelayMillis;
    /**
     * Builds a record with no error: empty error strings, hasError false and a retry delay of -1.
     */
    public LedgerRecordData(String playId,
                     String sessionId,
                     String sourceId,
                     String trackId,
                     String deviceId,
                     long startedAtMillis,
                     long endedAtMillis,
                     boolean isLive,
                     long position,
                     long duration,
                     String title,
                     String artist,
                     String album,
                     long volume,
                     long bufferMillis,
                     long seekCount,
                     long stallMillis,
                     long rebufferMillis,
                     long latencyMillis,
                     long bitrate,
                     long width,
                     long height,
                     long fps,
                     long droppedFrames) {
        this(playId, sessionId, sourceId, trackId, deviceId, startedAtMillis, endedAtMillis,
                isLive, position, duration, title, artist, album, volume, bufferMillis,
                seekCount, stallMillis, rebufferMillis, latencyMillis, bitrate, width,
                height, fps, droppedFrames, "", "", "", false, -1L);
    }

    public LedgerRecordData(String playId,
                     String sessionId,
                     String sourceId,
                     String trackId,
                     String deviceId,
                     long startedAtMillis,
                     long endedAtMillis,
                     boolean isLive,
                     long position,
                     long duration,
                     String title,
                     String artist,
                     String album,
                     long volume,
                     long bufferMillis,
                     long seekCount,
                     long stallMillis,
                     long rebufferMillis,
                     long latencyMillis,
                     long bitrate,
                     long width,
                     long height,
                     long fps,
                     long droppedFrames,
                     String errorText,
                     String errorCode,
                     String errorDetail,
                     boolean hasError,
                     long retryDelayMillis) {
        // A detail that is not in LedgerText.completionSources after cleaning becomes empty.
        String cleanDetail = LedgerText.clean(errorDetail);
        // Only known detail values are kept.
        this.errorDetail = !LedgerText.completionSources.contains(cleanDetail) ? "" : cleanDetail;
        this.hasError = hasError;
        // Kept only with an error and when non-negative, capped at 10 000 ms. Example: 25 000
        // gives 10 000, and -5 or no error gives -1.
        this.retryDelayMillis = hasError && retryDelayMillis >= 0L
                ? Math.min(10_000L, retryDelayMillis) : -1L;
        this.errorText = LedgerText.clean(errorText);
        this.errorCode = LedgerText.clean(errorCode);
        this.playId = LedgerText.clean(playId);
        this.sessionId = LedgerText.clean(sessionId);
        this.sourceId = LedgerText.clean(sourceId);
        this.trackId = LedgerText.clean(trackId);
        this.deviceId = LedgerText.clean(deviceId);
        // Times, buffer, stall and rebuffer are clamped at zero; volume, seek count, latency and
        // the video figures are kept as given, even when negative.
        this.startedAtMillis = Math.max(0L, startedAtMillis);
        this.endedAtMillis = Math.max(0L, endedAtMillis);
        this.isLive = isLive;
        this.position = position;
        this.duration = duration;
        this.title = LedgerText.clean(title);
        this.artist = LedgerText.clean(artist);
        this.album = LedgerText.clean(album);
        this.volume = volume;
        this.bufferMillis = Math.max(0L, bufferMillis);
        this.seekCount = seekCount;
        this.stallMillis = Math.max(0L, stallMillis);
        this.rebufferMillis = Math.max(0L, rebufferMillis);
        this.latencyMillis = latencyMillis;
        this.bitrate = bitrate;
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.droppedFrames = droppedFrames;
    }

}
