/*
 * Holds a key and token pair for a distributor, built directly, from string resources or from a
 * JSON object, and also joins key parts into pipe-separated strings. The synchronized reset and
 * tokenFor treat key and token as shared cached state. tokenFor keeps handing out the same token
 * while the same key is asked for, and swaps in a fresh random UUID when the key changes or after
 * reset.
 */
package app.live;

import android.content.Context;

import com.obtaza.ailive.R;

import java.util.UUID;

import org.json.JSONObject;

public final class DistributorInfo {
    public String key; public String token;
    /**
     * The byte argument is ignored and only selects this overload, which stores both strings as
     * given.
     */
    public DistributorInfo(String key, String token, byte marker) { this.key = key; this.token = token; }
    public DistributorInfo() {}
    public DistributorInfo(int type, String id, String name) {
        // For type 3 the id is trimmed, so a null id throws, and a null name becomes empty before
        // trimming; for any other type a null id becomes empty and the name is kept as given, null
        // included.
        this.key = type == 3 ? id.trim() : (id == null ? "" : id);
        this.token = type == 3 ? (name == null ? "" : name.trim()) : name;
    }
    public static DistributorInfo defaultInfo(Context context) {
        String productId = context.getString(R.string.mock_live_distributor_product_id);
        String defaultId = context.getString(R.string.mock_live_distributor_default_id);
        // the remaining distributor strings are read but not kept
        context.getString(2131886862);
        context.getString(R.string.mock_live_distributor_partner_name);
        context.getString(R.string.mock_live_distributor_scenario);
        context.getString(R.string.mock_live_distributor_channel);
        context.getString(R.string.mock_live_distributor_campaign);
        context.getString(R.string.mock_live_distributor_assistant_name);
        context.getString(R.string.mock_live_distributor_secret_hint);
        context.getString(R.string.mock_live_distributor_contact);
        // Only the product id and default id reach the result, as key and token.
        return new DistributorInfo(productId, defaultId, (byte) 0);
    }
    public static DistributorInfo parseDistributor(JSONObject object) {
        if (object == null) {
            return null;
        }
        // Returns null when distributorId is missing, JSON null or blank after trimming; a missing
        // or null name becomes empty.
        String id = object.isNull("distributorId") ? "" : object.optString("distributorId", "").trim();
        if (id.isEmpty()) {
            return null;
        }
        return new DistributorInfo(3, id,
                object.isNull("distributorName") ? "" : object.optString("distributorName", ""));
    }
    /**
     * The separator after keyParts is always added, even when tokenPart is null: buildKey("a",
     * null, 3, 7) gives "a||3|7".
     */
    public static String buildKey(String keyParts, String tokenPart, long... parts) {
        StringBuilder key = new StringBuilder(keyParts);
        key.append('|');
        if (tokenPart != null) {
            key.append(tokenPart);
        }
        for (long part : parts) {
            key.append('|').append(part);
        }
        return key.toString();
    }
    public synchronized void reset() { this.key = null; this.token = null; }
    public synchronized String tokenFor(String key) {
        String k = key != null ? key : "";
        // tokenFor("x") after reset makes a UUID, and a second tokenFor("x") returns that same
        // UUID; tokenFor(null) counts as key "", so it only reuses a token last made for "" or
        // null.
        if (this.token == null || !k.equals(this.key)) {
            this.key = k;
            this.token = UUID.randomUUID().toString();
        }
        return this.token;
    }
}
