/*
 * Fixed set of run status strings treated as finished; the set cannot be modified.
 */
package app.live;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public abstract class TerminalStates {
    // 视为已结束的运行状态。
    public static final Set terminalStatuses = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "stopped",
            "stopped_live",
            "interrupted",
            "archived",
            "ended",
            "completed")));
}
