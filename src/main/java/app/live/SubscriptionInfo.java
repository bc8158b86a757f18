/*
 * TypedError with the fixed error string "subscribed" and a caller-supplied code, carrying the
 * fields of one subscription. name and label are trimmed, and null becomes empty; all other values
 * are stored as given. The purchaseOrderId argument is kept in purchaseToken, and desc is kept in
 * label. The getters expose a subset of the fields.
 */
package app.live;

public final class SubscriptionInfo extends TypedError {
    public final InteractionInsert ownerInfo;
    public final String productId; public final String purchaseToken;
    public final long startMillis; public final long endMillis;
    public final String name; public final boolean enabled; public final boolean trial;
    public final UsageLimits plan; public final String label; public final boolean locked;

    public SubscriptionInfo(int code, String productId, String purchaseOrderId, long startMillis, long endMillis,
                     String name, boolean enabled, boolean trial, UsageLimits plan, String desc, boolean locked, InteractionInsert owner) {
        super("subscribed", code);
        this.ownerInfo = owner; this.productId = productId;
        this.purchaseToken = purchaseOrderId; this.startMillis = startMillis;
        // Because name is trimmed here, an all-space name is stored as empty, and callers
        // comparing names see the trimmed form.
        this.endMillis = endMillis; this.name = name == null ? "" : name.trim();
        this.enabled = enabled; this.trial = trial; this.plan = plan;
        this.label = desc != null ? desc.trim() : ""; this.locked = locked;
    }
    public final String getName() { return name; } public final InteractionInsert getOwnerInfo() { return ownerInfo; }
    public final UsageLimits getPlan() { return plan; } public final String getLabel() { return label; }
    public final String getProductId() { return productId; } public final boolean isTrial() { return trial; }
    public final boolean isLocked() { return locked; }
}
