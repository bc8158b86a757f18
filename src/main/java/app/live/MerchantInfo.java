/*
 * Merchant record whose id and name must be non-blank and whose note is trimmed, with null read as
 * empty. The items are a copy of the given list, and toString shows the name.
 */
package app.live;

import java.util.ArrayList;
import java.util.List;

public final class MerchantInfo {
    public final String id, name, note;
    public final List items;
    
    public MerchantInfo(String id, String name, String note, ArrayList details) {
        this.id = AuthApiClient.requireNonBlank(id, "Merchant id is required.");
        this.name = AuthApiClient.requireNonBlank(name, "Merchant name is required.");
        this.note = note == null ? "" : note.trim();
        this.items = ListUtils.copyOf(details);
    }

    @Override public String toString() { return name; }
}
