package app.live;

import java.time.Instant;

/**
 * The inputs of a channel quota form as ActivityHelper.checkPlan reads them. The onboard form
 * fills startValue/endValue (days/hours), hasPhone (the summary shows its detail) and savedMatch
 * (the request is blocked); the customer sheet fills startMs/endMs (days/hours) and the
 * customer's access (firstName = expiry, secondName = state, count = carried pending days,
 * updatedAt = now, the start of a renewal); the issue-codes form fills startMs/endMs and
 * minDays/maxDays (code count, redeem-within days).
 */
public final class RetentionSettings {
    public long startValue;
    public long endValue;
    public boolean hasPhone;
    public boolean savedMatch;
    public long startMs;
    public long endMs;
    public long minDays;
    public long maxDays;
    public String firstName;
    public String secondName;
    public Long count;
    public Instant updatedAt;
}
