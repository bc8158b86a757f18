/*
 * Returns the first link in free text that matches URL_PATTERN, or null for null text or no match.
 * A match ends at the first character that is not a letter, digit, or one of _/.-.
 */
package app.live;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class DouyinUrlExtractor {
    public static final Pattern URL_PATTERN =
            Pattern.compile("https?://(?:v|live)\\.douyin\\.com/[A-Za-z0-9_/.-]*");

    public static String extractUrl(String text) {
        if (text == null) {
            return null;
        }
        Matcher matcher = URL_PATTERN.matcher(text);
        if (matcher.find()) {
            return matcher.group().trim();
        }
        return null;
    }
}
