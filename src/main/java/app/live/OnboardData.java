package app.live;

/**
 * The customer account a distributor has just created: its merchant id (token), account name
 * (note), one-time password (code), access days (customAmount), live seconds (elapsed) and the
 * distributor's quota left.
 */
public final class OnboardData {
    public final String token;
    public final String note;
    public final String code;
    public final long customAmount;
    public final long elapsed;
    public final UsageLimit usage;

    public OnboardData(String token, String note, String code, long customAmount, long elapsed, UsageLimit usage) {
        this.token = token;
        this.note = note;
        this.code = code;
        this.customAmount = customAmount;
        this.elapsed = elapsed;
        this.usage = usage;
    }
}
