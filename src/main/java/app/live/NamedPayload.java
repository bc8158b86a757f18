/*
 * Pairs a link check result with a text value, storing null text as an empty string.
 */
package app.live;

public final class NamedPayload {
    public final String text;
    public final LinkCheckResult payload;

    public NamedPayload(String name, String value, LinkCheckResult linkCheckResult) {
        value = value == null ? "" : value;
        this.text = value;
        this.payload = linkCheckResult;
    }
}
