/*
 * Static text helpers: one counts the code points outside a fixed set, and the other turns an
 * instant string into a short date label in the Asia/Shanghai zone.
 */
package app.live;

import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

public abstract class TextFormat {
    public static final int[] SPACE_CODE_POINTS =
            new int[]{32, 12288, 9, 10, 13};
    public static final ZoneId SHANGHAI_ZONE = ZoneId.of("Asia/Shanghai");

    // Counts the code points that are not listed in SPACE_CODE_POINTS.
    public static int countWhitespace(String value) {
        if (value != null && !value.isEmpty()) {
            int i = 0;
            int count = 0;

            // Steps through the string by code point, so a character outside the BMP, stored as a
            // surrogate pair, counts once rather than twice; null or empty input returns 0.
            for (int codePoint = 0; i < value.length(); i += Character.charCount(codePoint)) {
                codePoint = value.codePointAt(i);
                boolean isWs = false;

                for (int spaceCodePoint : SPACE_CODE_POINTS) {
                    if (codePoint == spaceCodePoint) {
                        isWs = true;
                        break;
                    }
                }

                if (!isWs) {
                    ++count;
                }
            }

            return count;
        } else {
            return 0;
        }
    }

    public static String formatDateLabel(String instantText) {
        Clock clock = Clock.system(SHANGHAI_ZONE);
        // Blank input and any text that Instant.parse rejects, such as a date without a time and
        // offset, both give an empty string; surrounding spaces are trimmed first.
        if (instantText != null && !instantText.trim().isEmpty()) {
            LocalDate actualDate;
            try {
                // The instant is converted to the Shanghai calendar day, so 20:00 UTC already
                // falls on the next day there because the zone is eight hours ahead.
                actualDate = Instant.parse(instantText.trim()).atZone(SHANGHAI_ZONE).toLocalDate();
            } catch (RuntimeException e) {
                return "";
            }

            LocalDate currentDate = LocalDate.now(clock.withZone(SHANGHAI_ZONE));
            if (actualDate.equals(currentDate)) {
                return "今天";
            } else if (actualDate.equals(currentDate.minusDays(1L))) {
                return "昨天";
            } else {
                // Any other day, whether older than yesterday or in the future, is shown as month
                // and day within the current year, with the year added otherwise.
                return actualDate.getYear() == currentDate.getYear()
                        ? actualDate.getMonthValue() + " 月 " + actualDate.getDayOfMonth() + " 日"
                        : actualDate.getYear() + " 年 " + actualDate.getMonthValue() + " 月 " + actualDate.getDayOfMonth() + " 日";
            }
        } else {
            return "";
        }
    }
}
