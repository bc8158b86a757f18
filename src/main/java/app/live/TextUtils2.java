/*
 * Tests whether any of a channel's four text fields contains an ASCII letter.
 */
package app.live;

import java.util.regex.Pattern;

public abstract class TextUtils2 {
   public static final Pattern LETTER_PATTERN = Pattern.compile(".*[A-Za-z].*");

   public static boolean hasLatinText(ChannelConfig channel) {
      return containsLetter(channel.url)
         || containsLetter(channel.token)
         || containsLetter(channel.fragment)
         || containsLetter(channel.scheme);
   }

   /**
    * matches() must fit the whole value, and the dot skips line breaks, so a value containing a
    * newline does not match.
    */
   public static boolean containsLetter(String value) {
      return value != null && LETTER_PATTERN.matcher(value).matches();
   }
}
