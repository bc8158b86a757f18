package app.live;

/**
 * Live-duration balance of a merchant from the quota response (MerchantQuotaClient.parseQuota):
 * available and reserved seconds, and the available time split into hours, minutes and seconds.
 */
public final class CacheStore {
    public final long availableSeconds;
    public final long reservedSeconds;
    public final int hours;
    public final int minutes;
    public final int seconds;

    public CacheStore(long availableSeconds, long reservedSeconds, int hours, int minutes, int seconds) {
        this.availableSeconds = availableSeconds;
        this.reservedSeconds = reservedSeconds;
        this.hours = hours;
        this.minutes = minutes;
        this.seconds = seconds;
    }
}
