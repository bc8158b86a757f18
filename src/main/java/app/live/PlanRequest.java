package app.live;

import java.time.Instant;

/**
 * What the distributor asks for when issuing codes or renewing a customer: days and hours of
 * access, the code quantity and period, and the customer's current status, expiry and carried
 * days that the new validity counts from.
 */
public final class PlanRequest {
    public boolean blocked;
    public boolean showDetail;
    public long days;
    public long hours;
    public long quantity;
    public long periodDays;
    public String status;
    public String expiresAt;
    public Instant startedAt;
    public Long carriedDays;
}
