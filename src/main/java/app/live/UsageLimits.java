/*
 * Limit set in which any negative byte, token or duration limit is normalized to -1. A null tag
 * becomes empty, and other tags are trimmed.
 */
package app.live;

public final class UsageLimits {
    public final long maxBytes, maxTokens, maxDurationMs;
    public final String tag;

    public UsageLimits(long maxBytes, long maxTokens, long maxDurationMs, String tag) {
        this.maxBytes = maxBytes < 0 ? -1 : maxBytes;
        this.tag = tag == null ? "" : tag.trim();
        this.maxTokens = maxTokens < 0 ? -1 : maxTokens;
        this.maxDurationMs = maxDurationMs < 0 ? -1 : maxDurationMs;
    }

    static {
        new UsageLimits(-1, -1, -1, "");
    }
}
