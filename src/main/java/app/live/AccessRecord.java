package app.live;

/**
 * quota may be null.
 */
public final class AccessRecord {
    public final String merchantId;
    public final String accountName;
    public final long startTime;
    public final long durationSeconds;
    public final int accessDays;
    public final Integer quota;

    public AccessRecord(String merchantId, String accountName, long startTime, long duration, int accessDays, Integer quota) {
        this.merchantId = merchantId;
        this.accountName = accountName;
        this.startTime = startTime;
        // Any negative duration is stored as -1, so -5 becomes -1, while 0 is kept.
        this.durationSeconds = duration >= 0 ? duration : -1L;
        this.accessDays = accessDays;
        this.quota = quota;
    }
}
