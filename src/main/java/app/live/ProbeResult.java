package app.live;

/** The answer of a go-live probe (PlaybackAttemptLedger.onResult); the screen caches it by probe key. */
public final class ProbeResult {
}
