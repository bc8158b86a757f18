/*
 * Holds one message string, either given directly or assembled from three parts.
 */
package app.live;

public final class MessageText {
    public final String text;

    public MessageText(String str) {
        this.text = str;
    }

    public MessageText(String str, String str2, String str3) {
        // Puts the origin derived from str, trimmed str2 and trimmed str3 on separate lines; a
        // null part becomes an empty line.
        this.text = LiveHelpers.originOf(str) + "\n" + (str2 == null ? "" : str2.trim()) + "\n" + (str3 != null ? str3.trim() : "");
    }

    public MessageText(String str, String str2) {
        this.text = str;
    }
}
