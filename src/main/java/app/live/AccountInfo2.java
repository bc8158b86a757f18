/*
 * Holds one account record read from a JSONObject and exposes its values under two sets of names.
 * fromJson reads each key with a default, floors the two second counts at zero and treats the
 * three flags as false when absent, then passes everything to the constructor. The constructor
 * stores the values and copies nine of them into the alias fields declared after the existing
 * comment, so for any one instance both names hold the same value.
 */
package app.live;

import org.json.JSONObject;

public class AccountInfo2 {
    public final String activatedAt;
    public final String merchantId;
    public final String accountName;
    public final String maskedPhone;
    public final String state;
    public final boolean expiringSoon;
    public final String accessExpiresAt;
    /**
     * Boxed Long, like accessRemainingSeconds, so these two can hold null, unlike the primitive
     * second counts below.
     */
    public final Long accessPendingDays;
    public final Long accessRemainingSeconds;
    /**
     * Never negative when built by fromJson: a stored -30 becomes 0 through Math.max.
     */
    public final long availableSeconds;
    public final long totalLiveSeconds;
    public final String lastLiveAt;
    public final String createdAt;
    public final String source;
    public final boolean isSelf;
    public final boolean manageable;
    // The customer list and the status text read the same values under these names.
    public final String id;
    public final boolean isMerchant;
    public final String lastBrowseAt;
    public final String status;
    public final String accountCode;
    public final long quotaSeconds;
    public final String accessExpiry;
    public final Long accessDays;
    public final Long validity;

    /**
     * Parameter order differs from field order: activatedAt is the first field but the last
     * parameter, so callers must pass it at the end.
     */
    public AccountInfo2(String merchantId, String accountName, String maskedPhone, String state,
                        boolean expiringSoon, String accessExpiresAt,
                        Long accessPendingDays, Long accessRemainingSeconds,
                        long availableSeconds, long totalLiveSeconds, String lastLiveAt,
                        String createdAt, String source, boolean isSelf, boolean manageable, String activatedAt) {
        this.activatedAt = activatedAt;
        this.merchantId = merchantId;
        this.accountName = accountName;
        this.maskedPhone = maskedPhone;
        this.state = state;
        this.expiringSoon = expiringSoon;
        this.accessExpiresAt = accessExpiresAt;
        this.accessPendingDays = accessPendingDays;
        this.accessRemainingSeconds = accessRemainingSeconds;
        this.availableSeconds = availableSeconds;
        this.totalLiveSeconds = totalLiveSeconds;
        this.lastLiveAt = lastLiveAt;
        this.createdAt = createdAt;
        this.source = source;
        this.isSelf = isSelf;
        this.manageable = manageable;
        // Each alias copies a value assigned above: isMerchant mirrors isSelf, accountCode mirrors
        // maskedPhone, validity mirrors accessRemainingSeconds. Changing one constructor argument
        // therefore changes both names.
        this.id = merchantId;
        this.isMerchant = isSelf;
        this.lastBrowseAt = lastLiveAt;
        this.status = state;
        this.accountCode = maskedPhone;
        this.quotaSeconds = availableSeconds;
        this.accessExpiry = accessExpiresAt;
        this.accessDays = accessPendingDays;
        this.validity = accessRemainingSeconds;
    }

    /**
     * The arguments below must follow the constructor's parameter list exactly. Many adjacent
     * parameters share the type String or long, so a swap would still compile.
     */
    public static AccountInfo2 fromJson(JSONObject object) {
        return new AccountInfo2(
                DistributorApi.optStringOrEmpty(object, "merchantId"),
                DistributorApi.optStringOrEmpty(object, "accountName"),
                DistributorApi.optStringOrEmpty(object, "maskedPhone"),
                DistributorApi.optStringOrEmpty(object, "state"),
                object.optBoolean("expiringSoon", false),
                DistributorApi.optNullableString(object, "accessExpiresAt"),
                DistributorApi.optLongOrNull(object, "accessPendingDays"),
                DistributorApi.optLongOrNull(object, "accessRemainingSeconds"),
                Math.max(0L, object.optLong("availableSeconds", 0L)),
                Math.max(0L, object.optLong("totalLiveSeconds", 0L)),
                DistributorApi.optNullableString(object, "lastLiveAt"),
                DistributorApi.optNullableString(object, "createdAt"),
                DistributorApi.optStringOrEmpty(object, "source"),
                object.optBoolean("isSelf", false),
                object.optBoolean("manageable", false),
                DistributorApi.optNullableString(object, "activatedAt")
        );
    }
}
