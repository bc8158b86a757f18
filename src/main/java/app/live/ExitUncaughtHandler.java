package app.live;

/**
 * Default uncaught-exception handler installed by AiLiveApplication: saves the crash through the
 * exit reporter, then hands the exception on to the handler that was installed before it.
 */
public final class ExitUncaughtHandler implements Thread.UncaughtExceptionHandler {
    public final ExitReporter reporter;
    public final Thread.UncaughtExceptionHandler previous;

    public ExitUncaughtHandler(ExitReporter reporter, Thread.UncaughtExceptionHandler previous) {
        this.reporter = reporter;
        this.previous = previous;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // A failure while saving never stops the previous handler from running.
        try {
            reporter.recordCrash(throwable);
        } catch (Throwable ignored) {
        }
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
