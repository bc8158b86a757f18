package app.live;

import java.time.ZoneId;

/**
 * A fixed region id, resolved once when the class loads.
 */
public abstract class ZoneConstants {
    /**
     * The Asia/Shanghai time zone.
     */
    public static final ZoneId shanghaiZone = ZoneId.of("Asia/Shanghai");
}
