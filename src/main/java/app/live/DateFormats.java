/*
 * Shared java.time constants: the Asia/Shanghai zone and a two-digit month-day formatter. Both
 * types are immutable, so they can be shared freely.
 */
package app.live;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public abstract class DateFormats {

    /** Asia/Shanghai time zone */
    public static final ZoneId SHANGHAI_ZONE = ZoneId.of("Asia/Shanghai");

    /** MM-dd date format */
    public static final DateTimeFormatter MONTH_DAY_FORMAT = DateTimeFormatter.ofPattern("MM-dd");
}
