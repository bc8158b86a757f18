/*
 * Holds the service, its ServerAddress options and an autoRestart flag in final fields set once by
 * the constructor.
 */
package app.live;

import com.obtaza.ailive.AssistantForegroundService;

public final class ForegroundServiceState {
    public final AssistantForegroundService service;
    public final ServerAddress options;
    public final boolean autoRestart;
    public ForegroundServiceState(AssistantForegroundService s, ServerAddress o, boolean a) { service = s; options = o; autoRestart = a; }
}
