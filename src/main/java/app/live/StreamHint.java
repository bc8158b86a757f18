package app.live;

/**
 * The sound alert the live service shows now (0 or 1 none, 2 volume too low, 3 output fell back to the phone speaker),
 * read by the home tab's stream hint.
 */
public final class StreamHint {
    public static volatile int mode;

    private StreamHint() {
    }
}
