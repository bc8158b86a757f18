package app.live;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;

/**
 * Day groups of the live statistics list. Days are taken in the Asia/Shanghai zone.
 */
public final class CalendarFactory {
    public static final ZoneId shanghaiZone = ZoneConstants.shanghaiZone;

    private CalendarFactory() {
    }

    /** Kind 1 is today, 2 yesterday, 3 another day and 4 a session without a readable day. */
    public static CalendarEntry createEntry(String key, LocalDate day, LocalDate today, long totalSeconds, ArrayList items) {
        int kind = day == null ? 4 : day.equals(today) ? 1 : day.equals(today.minusDays(1)) ? 2 : 3;
        return new CalendarEntry(key, kind, day == null ? 0 : day.getMonthValue(),
                day == null ? 0 : day.getDayOfMonth(), totalSeconds, items);
    }
}
