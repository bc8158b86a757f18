/*
 * Predicate over an AssistantForegroundService whose meaning depends on kind. Kind 0 is true only
 * when the service accepts the given activity count and is active. Any other kind ignores the
 * argument and returns isReady().
 */
package app.live;

import com.obtaza.ailive.AssistantForegroundService;

import java.util.function.IntPredicate;

public final class ForegroundServiceCheck implements IntPredicate { public final AssistantForegroundService service;
        public final int kind;
    public ForegroundServiceCheck(AssistantForegroundService service,int kind) { this.kind=kind;this.service = service; } @Override public final boolean test(int activeActivities ){switch(kind){
                case 0->{long[] timings = AssistantForegroundService.TIMINGS;
            return service.accepts(activeActivities) && service.isActive();
                }
                default   ->  { long[] timings = AssistantForegroundService.TIMINGS;  return service.isReady(); }}
        }}
