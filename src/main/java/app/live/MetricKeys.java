package app.live;

import java.util.regex.Pattern;

/**
 * The names a playback diagnostics metric may take (PlaybackAttemptLedger.putMetric): a letter
 * followed by letters or digits, as in "nativeStart" or "afterLostCompletion", at most 32 long.
 */
public final class MetricKeys {
    public static final Pattern KEY_PATTERN = Pattern.compile("^[A-Za-z][A-Za-z0-9]{0,31}$");

    private MetricKeys() {
    }
}
