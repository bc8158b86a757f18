package app.live;

/** Small helpers of the go-live screen. */
public final class AppUtils {
    private AppUtils() {
    }

    /** The balance status; a failed quota request gives an unknown balance and the default threshold. */
    public static QuotaStatus toQuotaStatus(Long balanceSeconds, Long warnSeconds) {
        return new QuotaStatus(balanceSeconds, warnSeconds == null ? 3600L : warnSeconds);
    }
}
