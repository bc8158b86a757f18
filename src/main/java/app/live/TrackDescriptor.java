package app.live;

/**
 * What the private-audio download needs to know about one gapless item: its ids, the audio URL and
 * checksum, byte bounds, and the audio authorization with its expiry.
 */
public final class TrackDescriptor {
    public final String id;
    public final String title;
    public final String url;
    public final String sha256;
    public final String fileName;
    public final String deviceSessionId;
    public final boolean isPrivate;
    public final String subtitle;
    public final long startMs;
    public final long endMs;
    public final long offset;
    public final String type;
    public final int slot;
    public final long minBytes;
    public final long maxBytes;
    public final String language;
    public final long expectedBytes;
    public final String version;
    public final String mimeType;
    public final String audioAuthorization;
    public final String authorizationScope;
    public final long authorizationExpiresAt;
    public final String playId;
    public final String role;

    public TrackDescriptor(String id, String title, String url, String sha256, String fileName, String deviceSessionId,
                           boolean isPrivate, String subtitle, long startMs, long endMs, long offset, String type, int slot,
                           long minBytes, long maxBytes, String language, long expectedBytes, String version,
                           String mimeType, String audioAuthorization, String authorizationScope,
                           long authorizationExpiresAt, String playId, String role) {
        this.id = id;
        this.title = title;
        this.url = url;
        this.sha256 = sha256;
        this.fileName = fileName;
        this.deviceSessionId = deviceSessionId;
        this.isPrivate = isPrivate;
        this.subtitle = subtitle;
        this.startMs = startMs;
        this.endMs = endMs;
        this.offset = offset;
        this.type = type;
        this.slot = slot;
        this.minBytes = minBytes;
        this.maxBytes = maxBytes;
        this.language = language;
        this.expectedBytes = expectedBytes;
        this.version = version;
        this.mimeType = mimeType;
        this.audioAuthorization = audioAuthorization;
        this.authorizationScope = authorizationScope;
        this.authorizationExpiresAt = authorizationExpiresAt;
        this.playId = playId;
        this.role = role;
    }
}
