package app.live;

import java.io.File;

/**
 * The meaning of target and detail depends on the constructor. deleteFile() only works for entries
 * built with a File; other targets throw ClassCastException.
 */
public final class FileCacheEntry {
    public final Object target;
    public final Object detail;
    public final long maxAgeSeconds;

    public FileCacheEntry(File file, long maxAgeSeconds, String detail) {
        this.target = file;
        this.maxAgeSeconds = maxAgeSeconds;
        this.detail = detail;
    }

    /**
     * Unlike the CacheStore constructor, this one keeps maxAgeSeconds as given, even when it is
     * zero or negative.
     */
    public FileCacheEntry(long maxAgeSeconds, String detail, String target) {
        this.detail = detail;
        this.target = target;
        this.maxAgeSeconds = maxAgeSeconds;
    }

    public FileCacheEntry(CacheStore source, long maxAgeSeconds, SubscriptionStatus status) {
        this.target = source;
        // Non-positive ages fall back to one hour.
        if (maxAgeSeconds <= 0) {
            maxAgeSeconds = 3600;
        }
        this.maxAgeSeconds = maxAgeSeconds;
        this.detail = status;
    }

    public void deleteFile() {
        LiveSessionClient.deleteFile((File) this.target);
    }
}
