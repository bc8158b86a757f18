/*
 * Holds a validated pair made of an account id and a finder id. create trims both inputs and
 * returns null unless both pass validation. equals and hashCode compare both ids, and toString
 * prints neither.
 */
package app.live;

import java.util.regex.Pattern;

public final class ChannelsAccount {
    public static final Pattern ACCOUNT_ID_PATTERN =
            Pattern.compile("^v2_[0-9a-f]{20,}@finder$");
    public final String accountId;
    public final String finderId;

    /**
     * Stores both values as given without checks; only create applies the pattern and length
     * rules.
     */
    public ChannelsAccount(String accountId, String finderId) {
        this.accountId = accountId;
        this.finderId = finderId;
    }

    public static ChannelsAccount create(String accountId, String finderId) {
        String cleanAccountId = accountId == null ? "" : accountId.trim();
        String cleanFinderId = finderId == null ? "" : finderId.trim();
        // After trimming, the finder id must have 1 to 64 characters. Example: "  abc  " becomes
        // "abc" and is accepted; a blank value or a 65-character value returns null.
        if (!ACCOUNT_ID_PATTERN.matcher(cleanAccountId).matches()
                || cleanFinderId.isEmpty()
                || cleanFinderId.length() > 64) {
            return null;
        }
        return new ChannelsAccount(cleanAccountId, cleanFinderId);
    }

    @Override
    public String toString() {
        // 不输出 accountId 或 finderId。
        return "WeChatChannelsAccount{connected}";
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ChannelsAccount)) {
            return false;
        }
        ChannelsAccount that = (ChannelsAccount) other;
        // Both ids are dereferenced here, so an instance built directly with a null id throws
        // NullPointerException in equals and hashCode.
        return accountId.equals(that.accountId) && finderId.equals(that.finderId);
    }

    @Override
    public int hashCode() {
        int result = accountId.hashCode();
        result = 31 * result + finderId.hashCode();
        return result;
    }
}
