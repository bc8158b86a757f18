package app.live;

import org.json.JSONObject;

/**
 * One activation code of the distributor. A code grants days of access and hours of live time;
 * quota (also read as amount and value) is the days, duration the live seconds.
 */
public final class ChannelCode {
    public final String id;
    public final String code;
    public final String label;
    public final String status;
    public final long quota;
    public final long amount;
    public final long value;
    public final long duration;
    public final String createdAt;
    public final String expiresAt;
    public final String redeemedAt;
    public final String usedAt;
    public final String redeemedBy;
    public final String voidedAt;
    public final String note;
    public final String remark;

    public ChannelCode(String id, String code, String status, long days, long liveSeconds,
            String createdAt, String expiresAt, String redeemedAt, String redeemedBy, String voidedAt, String note) {
        this.id = id;
        this.code = code;
        this.label = code;
        this.status = status;
        this.quota = days;
        this.amount = days;
        this.value = days;
        this.duration = liveSeconds;
        this.createdAt = createdAt;
        this.expiresAt = expiresAt;
        this.redeemedAt = redeemedAt;
        this.usedAt = redeemedAt;
        this.redeemedBy = redeemedBy;
        this.voidedAt = voidedAt;
        this.note = note;
        this.remark = note;
    }

    public static ChannelCode fromJson(JSONObject json) {
        return new ChannelCode(
                DistributorApi.optStringOrEmpty(json, "id"),
                DistributorApi.optStringOrEmpty(json, "code"),
                DistributorApi.optStringOrEmpty(json, "state"),
                Math.max(0L, json.optLong("days", 0L)),
                Math.max(0L, json.optLong("hours", 0L)) * 3600L,
                DistributorApi.optNullableString(json, "createdAt"),
                DistributorApi.optNullableString(json, "redeemBy"),
                DistributorApi.optNullableString(json, "redeemedAt"),
                DistributorApi.optNullableString(json, "redeemedBy"),
                DistributorApi.optNullableString(json, "voidedAt"),
                DistributorApi.optNullableString(json, "note"));
    }
}
