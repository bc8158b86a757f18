package app.live;

/**
 * Whether a new start (or a voice clone) may go ahead now: code 1 allows it, codes 2 to 9 are the
 * state of the live session (ViewUtils.mapSessionStatus) and 10 blocks an unfinished session.
 */
public final class StartGate {
    public final int code;
    public final boolean ownerMatches;

    public StartGate(int code, boolean ownerMatches) {
        this.code = code;
        this.ownerMatches = ownerMatches;
    }

    /** A session is starting or live. */
    public boolean isRunning() {
        return code >= 2 && code <= 4;
    }

    /** Blocked by an unfinished session (10): the home tab asks the backend whether it still runs. */
    public boolean shouldProbe() {
        return code == 10;
    }
}
