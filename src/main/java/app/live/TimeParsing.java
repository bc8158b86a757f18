/*
 * Holds shared month/day formatters and parses timestamps into a given zone. The parser accepts an
 * instant string first, then a zoned or offset date-time, and returns null for blank or
 * unparseable input.
 */
package app.live;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Locale;

public abstract class TimeParsing {
    public static final DateTimeFormatter chineseMonthDayFormatter;
    public static final DateTimeFormatter slashMonthDayFormatter;

    static {
        DateTimeFormatter.ofPattern("HH:mm", Locale.CHINA);
        DateTimeFormatter.ofPattern("MM月dd日 HH:mm", Locale.CHINA);
        DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.US);
        chineseMonthDayFormatter = DateTimeFormatter.ofPattern("M 月 d 日", Locale.CHINA);
        slashMonthDayFormatter = DateTimeFormatter.ofPattern("M/d", Locale.US);
    }

    /**
     * Returns null for a null or blank value, a null zone, or text that neither parser accepts. A
     * string ending in Z parses as an Instant, while one with an offset or zone is converted to
     * fallbackZone at the same instant.
     */
    public static ZonedDateTime parseZonedDateTime(String value, ZoneId fallbackZone) {
        String text = value == null ? "" : value.trim();
        if (text.isEmpty() || fallbackZone == null) {
            return null;
        }
        try {
            return Instant.parse(text).atZone(fallbackZone);
        } catch (DateTimeParseException ignored) {
        }
        try {
            return ZonedDateTime.parse(text).withZoneSameInstant(fallbackZone);
        } catch (DateTimeParseException ignored) {
            return null;
        }
    }

}
