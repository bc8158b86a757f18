package app.live;

/**
 * Debounces audio route changes and latches a speaker notice when playback falls back from an
 * external route to the speaker or earpiece.
 */
public final class AudioRouteTracker {
    public String lastRoute;
    public String pendingRoute;
    public long routeChangedAt;
    public boolean speakerActive;
    public boolean speakerLatched;
    public long latchedAt;

    public final EnqueueDecision resolveTransition(String route, boolean activePlayback, boolean ttsSpeaking, long now) {
        boolean enteredSpeaker = false;
        boolean clearSpeakerNotice = false;
        boolean routeChanged = false;

        if (route != null) {
            // A new route restarts the 3 s timer. Repeating the same route keeps it running.
            if (!route.equals(pendingRoute)) {
                pendingRoute = route;
                routeChangedAt = now;
            }
            // 防抖：路由稳定 3 秒后才生效
            if (now - routeChangedAt >= 3000) {
                String previous = lastRoute;
                boolean previousSpeaker = speakerActive;
                speakerActive = false;

                if (!route.equals(previous)) {
                    lastRoute = route;
                    routeChanged = true;
                    // Moving to an external route clears any outstanding speaker notice.
                    if (LiveHelpers.isExternalRoute(route)) {
                        if (speakerLatched) {
                            clearSpeakerNotice = true;
                            speakerLatched = false;
                        }
                    } else if (activePlayback && !previousSpeaker && !speakerLatched
                            && LiveHelpers.isExternalRoute(previous)
                            && ("speaker".equals(route) || "earpiece".equals(route))) {
                        // This latches only during playback that came from an external route, so
                        // starting on the speaker never announces.
                        enteredSpeaker = true;
                        speakerLatched = true;
                        latchedAt = now;
                    }
                }
            }
        }

        // The latch clears when playback stops or after 60 s. For example, a latch set at 10_000
        // clears at 70_000.
        if (speakerLatched && !enteredSpeaker
                && (!activePlayback || now - latchedAt >= 60_000)) {
            speakerLatched = false;
            clearSpeakerNotice = true;
        }

        // The announcement is suppressed while TTS speaks, but the latch still holds.
        boolean announce = enteredSpeaker && !ttsSpeaking;
        // NONE is returned whenever nothing changed, so callers can skip enqueueing.
        if (!enteredSpeaker && !clearSpeakerNotice && !routeChanged) return EnqueueDecision.NONE;
        return new EnqueueDecision(enteredSpeaker, announce, clearSpeakerNotice, routeChanged);
    }

}
