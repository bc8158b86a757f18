package app.live;

import android.content.Context;

/**
 * The live-duration balance from GET quota-summary as the home tab shows it: the seconds left,
 * the pre-live warning threshold and when the account's access ends.
 */
public final class QuotaInfo {
    public final long balance;
    public final long warnSeconds;
    public final String expiresAt;

    public QuotaInfo(long balance, long warnSeconds, String expiresAt) {
        this.balance = balance;
        this.warnSeconds = warnSeconds;
        this.expiresAt = expiresAt == null ? "" : expiresAt;
    }

    /** From MerchantQuotaClient.parseQuota: the balance, the warning seconds and the access. */
    public static QuotaInfo from(FileCacheEntry summary) {
        CacheStore balance = (CacheStore) summary.target;
        SubscriptionStatus access = (SubscriptionStatus) summary.detail;
        return new QuotaInfo(balance == null ? 0L : balance.availableSeconds, summary.maxAgeSeconds,
                access == null ? "" : access.expiresAt);
    }

    /** At or below the warning threshold, the home tab shows the low-balance notice. */
    public boolean isLow() {
        return balance <= warnSeconds;
    }

    public static String formatBalance(Context context, long seconds) {
        return LiveHelpers.formatDuration(context, Math.max(0L, seconds));
    }

    /** The access end as a local date and time, or null when it is unknown. */
    public static String formatExpiry(String expiresAt) {
        return expiresAt == null || expiresAt.trim().isEmpty() ? null : SubscriptionStatus.formatDateTime(expiresAt);
    }
}
