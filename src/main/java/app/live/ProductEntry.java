package app.live;

/**
 * One product of a store's info: its key ("p" plus 12 hex digits) and the texts of its row.
 */
public final class ProductEntry {
    public String key = "";
    public String name = "";
    public String listPriceText = "";
    public String priceText = "";
    public String contents = "";
    public String restriction = "";

    /** True when the row holds no text at all. */
    public final boolean isEmpty() {
        return MerchantProfile.isBlank(name) && MerchantProfile.isBlank(listPriceText)
                && MerchantProfile.isBlank(priceText) && MerchantProfile.isBlank(contents)
                && MerchantProfile.isBlank(restriction);
    }
}
