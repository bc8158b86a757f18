package app.live;

/** The settings a PerformanceSampler snapshot is taken with (BackgroundTask kind 1); none are read yet. */
public final class CollectorConfig {
}
