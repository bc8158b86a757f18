/*
 * Debounces reported audio routes and detects when active playback falls from an external output
 * back to the speaker or earpiece. update is called repeatedly with the current time. A route
 * becomes stableRoute only after it has stayed the same for 3000 ms. A speaker alert then stays
 * raised until an external route returns, playback stops or 60 seconds pass. The shared NONE
 * decision is returned when no flag is set.
 */
package app.live;

public final class AudioRouteTracker {
    public String stableRoute;
    public String candidateRoute;
    public long candidateSince;
    public boolean candidateConfirmed;
    public boolean alerting;
    public long alertSince;

    public final EnqueueDecision update(String route, boolean activePlayback, boolean ttsSpeaking, long now) {
        boolean enteredSpeaker = false;
        boolean clearSpeakerNotice = false;
        boolean routeChanged = false;

        if (route != null) {
            if (!route.equals(candidateRoute)) {
                candidateRoute = route;
                candidateSince = now;
            }
            // 防抖：路由稳定 3 秒后才生效
            if (now - candidateSince >= 3000) {
                String previous = stableRoute;
                boolean previousSpeaker = candidateConfirmed;
                candidateConfirmed = false;

                if (!route.equals(previous)) {
                    stableRoute = route;
                    routeChanged = true;
                    if (LiveHelpers.isExternalRoute(route)) {
                        if (alerting) {
                            clearSpeakerNotice = true;
                            alerting = false;
                        }
                    } else if (activePlayback && !previousSpeaker && !alerting
                            && LiveHelpers.isExternalRoute(previous)
                            && ("speaker".equals(route) || "earpiece".equals(route))) {
                        // The alert is raised only when playback is active, no alert is up and the
                        // previous stable route was external. For example, headset to speaker
                        // during playback raises it, but speaker to earpiece does not.
                        enteredSpeaker = true;
                        alerting = true;
                        alertSince = now;
                    }
                }
            }
        }

        // The alert clears on a later call, never the one that raised it, once playback stops or
        // 60 000 ms have passed since alertSince.
        if (alerting && !enteredSpeaker
                && (!activePlayback || now - alertSince >= 60_000)) {
            alerting = false;
            clearSpeakerNotice = true;
        }

        // While TTS is speaking the alert is still raised, but announce is false.
        boolean announce = enteredSpeaker && !ttsSpeaking;
        if (!enteredSpeaker && !clearSpeakerNotice && !routeChanged) return EnqueueDecision.NONE;
        return new EnqueueDecision(enteredSpeaker, announce, clearSpeakerNotice, routeChanged);
    }

}
