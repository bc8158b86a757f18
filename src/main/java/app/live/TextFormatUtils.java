/*
 * Small string helpers for display text and role names.
 */
package app.live;

public abstract class TextFormatUtils {

    /**
     * Puts a U+2060 word joiner between each pair of code points and keeps surrogate pairs whole,
     * so "ab" becomes "a", joiner, "b"; null text throws.
     */
    public static String insertJoiners(String text) {
        StringBuilder sb = new StringBuilder(text.length() * 2);
        for (int i = 0, len = text.length(); i < len; ) {
            int cp = text.codePointAt(i);
            if (i > 0) {
                sb.append('\u2060'); // word joiner
            }
            sb.appendCodePoint(cp);
            i += Character.charCount(cp);
        }
        return sb.toString();
    }

    /**
     * Any role other than exactly "host", null included, maps to "assistant".
     */
    public static String roleOf(String rawRole) {
        return "host".equals(rawRole) ? "host" : "assistant";
    }
}
