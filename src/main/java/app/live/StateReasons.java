/*
 * Looks up interruption reasons by string code in a fixed, unmodifiable map built once at class
 * load. Both backend codes share one reason, and an unknown code gets null from get.
 */
package app.live;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class StateReasons {
    public static final Map<String, InterruptionReason> reasonByCode;

    static {
        Map<String, InterruptionReason> reasonMap = new LinkedHashMap<>();
        reasonMap.put("device_silent", InterruptionReason.DEVICE_LOST);
        InterruptionReason interrupted = InterruptionReason.SERVICE_INTERRUPTED;
        reasonMap.put("backend_stopped", interrupted);
        reasonMap.put("backend_restarted", interrupted);
        reasonByCode = Collections.unmodifiableMap(reasonMap);
    }
}
