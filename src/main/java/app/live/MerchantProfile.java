/*
 * Turns flat key/value items into a merchant profile and reports which required fields are still
 * blank. fromItems copies known brand, location, policy and style keys into string fields, groups
 * product keys into ProductEntry objects in first-seen order, and keeps other keys in
 * unmatchedItems. missingFields then checks the name and each non-empty product against
 * FIELD_KEYS.
 */
package app.live;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public final class MerchantProfile {
    /**
     * The product fields missingFields requires; a field with no case in its switch reads as ""
     * and is always reported blank.
     */
    public static final String[] FIELD_KEYS = {"name", "priceText", "contents"};

    public String name = "";
    public String brandName = "";
    public String address = "";
    public String businessHours = "";
    public String validityPolicy = "";
    public String reservationPolicy = "";
    public String refundPolicy = "";
    public String positioning = "";
    public String sellingPoint = "";
    public String referenceText = "";
    public String contentType = "";
    public final ArrayList<ProductEntry> products = new ArrayList<>();
    public final ArrayList<KeyValue> unmatchedItems = new ArrayList<>();

    /**
     * Adds the trimmed value only if it is non-blank and the key is new to keys: a with " x " then
     * a with "y" keeps only a=x, while a blank first value leaves the key free for a later one.
     */
    public static void addUnique(ArrayList<KeyValue> items, LinkedHashSet<String> keys,
                                 String key, String value) {
        String normalized = value == null ? "" : value.trim();
        if (!normalized.isEmpty() && keys.add(key)) {
            items.add(new KeyValue(key, normalized));
        }
    }

    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static ProductEntry newProduct() {
        ProductEntry product = new ProductEntry();
        // The key is "p" plus the first 12 hex digits of a random UUID with dashes removed, in
        // lower case, 13 characters in all.
        product.key = "p" + UUID.randomUUID().toString()
                .replace("-", "")
                .substring(0, 12)
                .toLowerCase(Locale.ROOT);
        return product;
    }

    public static MerchantProfile fromItems(String name, String contentType,
                                            List<KeyValue> sourceItems) {
        MerchantProfile profile = new MerchantProfile();
        profile.name = name == null ? "" : name;
        // contentType is stored as given, so unlike name it can be null.
        profile.contentType = contentType;
        LinkedHashMap<String, ProductEntry> productMap = new LinkedHashMap<>();
        List<KeyValue> source = sourceItems == null ? new ArrayList<KeyValue>() : sourceItems;
        for (KeyValue item : source) {
            // Each item and its name must be non-null, since a switch on a null String throws
            // NullPointerException; when a known key repeats, the later value wins.
            switch (item.name) {
                case "brand.name":
                    profile.brandName = item.value;
                    break;
                case "location.main.address":
                    profile.address = item.value;
                    break;
                case "location.main.businessHours":
                    profile.businessHours = item.value;
                    break;
                case "policy.validity":
                    profile.validityPolicy = item.value;
                    break;
                case "policy.reservation":
                    profile.reservationPolicy = item.value;
                    break;
                case "policy.refund":
                    profile.refundPolicy = item.value;
                    break;
                case "brand.positioning":
                    profile.positioning = item.value;
                    break;
                case "brand.sellingPoint.1":
                    profile.sellingPoint = item.value;
                    break;
                case "style.referenceText":
                    profile.referenceText = item.value;
                    break;
                default:
                    String[] product = parseProductKey(item.name);
                    if (product == null) {
                        profile.unmatchedItems.add(item);
                        break;
                    }
                    // Product status entries are skipped.
                    if ("status".equals(product[1])) {
                        break;
                    }
                    ProductEntry entry = productMap.get(product[0]);
                    if (entry == null) {
                        entry = new ProductEntry();
                        entry.key = product[0];
                        productMap.put(product[0], entry);
                    }
                    switch (product[1]) {
                        case "name":
                            entry.name = item.value;
                            break;
                        case "restriction":
                            entry.restriction = item.value;
                            break;
                        case "listPriceText":
                            entry.listPriceText = item.value;
                            break;
                        case "priceText":
                            entry.priceText = item.value;
                            break;
                        case "contents":
                            entry.contents = item.value;
                            break;
                        default:
                            // An unknown product field goes to unmatchedItems, but its product
                            // entry already exists and stays in products even if no known field
                            // follows.
                            profile.unmatchedItems.add(item);
                            break;
                    }
                    break;
            }
        }
        profile.products.addAll(productMap.values());
        return profile;
    }

    // Splits "product.<id>.<field>" into id and field; null for any other key.
    public static String[] parseProductKey(String value) {
        // For example, "product.p1.name" gives p1 and name, "product.a.b.c" gives a and b.c, while
        // "product..name", "product.p1." and "product.p1" all return null.
        if (value == null || !value.startsWith("product.")) {
            return null;
        }
        int separator = value.indexOf('.', "product.".length());
        if (separator <= "product.".length() || separator >= value.length() - 1) {
            return null;
        }
        return new String[]{
                value.substring("product.".length(), separator),
                value.substring(separator + 1)
        };
    }

    public final ArrayList<String> missingFields() {
        ArrayList<String> keys = new ArrayList<>();
        // A blank name is reported under the key "title", not "name".
        if (isBlank(name)) {
            keys.add("title");
        }
        ArrayList<ProductEntry> remainingProducts = new ArrayList<>();
        for (ProductEntry product : products) {
            // Null entries and products whose isEmpty() is true are left out; "product" is
            // reported when none remain.
            if (product != null && !product.isEmpty()) {
                remainingProducts.add(product);
            }
        }
        if (remainingProducts.isEmpty()) {
            keys.add("product");
        }
        for (ProductEntry product : remainingProducts) {
            StringBuilder path = new StringBuilder("product.");
            String productKey = product.key == null ? "" : product.key.trim();
            // A key that is blank or holds characters other than letters, digits, underscore or
            // hyphen is replaced on the product itself, so this method can change the products it
            // checks.
            if (!productKey.matches("[A-Za-z0-9_-]+")) {
                productKey = newProduct().key;
                product.key = productKey;
            }
            // The prefix comes from KeyBuilder.build on "product.", the product key and "."; each
            // blank required field is reported as that prefix followed by the field name.
            String prefix = KeyBuilder.build(path, productKey, ".");
            for (String field : FIELD_KEYS) {
                String value;
                switch (field) {
                    case "name": value = product.name; break;
                    case "priceText": value = product.priceText; break;
                    case "listPriceText": value = product.listPriceText; break;
                    case "restriction": value = product.restriction; break;
                    case "contents": value = product.contents; break;
                    default: value = ""; break;
                }
                if (isBlank(value)) {
                    keys.add(prefix + field);
                }
            }
        }
        return keys;
    }
}
