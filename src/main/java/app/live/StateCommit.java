/*
 * Commits a new flag state to an interaction session by recording it in the shared sessions map
 * under the session key and as pendingState. It then replays each queued status onto it. Only if
 * the result differs from the current state does it store it and refresh the host. Both modes run
 * the same steps.
 */
package app.live;

import java.util.ArrayDeque;

public final class StateCommit implements Runnable {
    public final int mode; public final InteractionSession owner; public final FlagSet state;
    public StateCommit(InteractionSession owner, FlagSet state, int mode) { this.mode = mode; this.owner = owner; this.state = state; }
    @Override
    public void run() {
        switch(this.mode) {
            // Replaying the queue makes the visible state the committed base plus every status
            // still queued.
            case 0: { InteractionSession s = this.owner; FlagSet st = this.state; InteractionSession.sessions.put(s.sessionKey, st); s.pendingState = st; FlagSet next = st; for (StatusInfo p : (ArrayDeque<StatusInfo>) s.pendingQueue) next = next.with(p.code, p.retryable); if (!next.equals(s.state)) { s.state = next; s.refreshHost(); } break; }
            default: { InteractionSession s = this.owner; FlagSet st = this.state; InteractionSession.sessions.put(s.sessionKey, st); s.pendingState = st; FlagSet next = st; for (StatusInfo p : (ArrayDeque<StatusInfo>) s.pendingQueue) next = next.with(p.code, p.retryable); if (!next.equals(s.state)) { s.state = next; s.refreshHost(); } break; }
        }
    }
}
