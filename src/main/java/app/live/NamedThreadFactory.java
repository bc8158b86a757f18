/*
 * Builds the worker threads for the app's background executors, choosing a fixed thread name from
 * threadKind. Every thread is a daemon, so these threads never keep the process alive on their
 * own. Kinds 4 and 6 both produce "gapless-engine-bg", and any kind outside 0 to 8 gets the
 * process-exit-reporter name.
 */
package app.live;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
    /**
     * Fixed at construction; one factory always produces the same kind of thread.
     */
    public final int threadKind;

    @Override
    public final Thread newThread(Runnable backgroundWork) {
        switch (this.threadKind) {
            case 0:
                return audioDownloadThread(backgroundWork);
            case 1:
                return businessContactThread(backgroundWork);
            case 2:
                return ledgerThread(backgroundWork);
            case 3:
                return playerReleaseThread(backgroundWork);
            case 4:
                return engineThread(backgroundWork);
            case 5:
                return goLiveStartThread(backgroundWork);
            case 6:
                return engineThread(backgroundWork);
            case 7:
                return prefetchThread(backgroundWork);
            case 8:
                return diagnosticsThread(backgroundWork);
            default:
                return exitReporterThread(backgroundWork);
        }
    }

    public NamedThreadFactory(int threadKind) {
        this.threadKind = threadKind;
    }

    private Thread audioDownloadThread(Runnable backgroundWork) {
        Thread thread = new Thread(backgroundWork, "assistant-audio-download");
        thread.setDaemon(true);
        return thread;
    }

    private Thread businessContactThread(Runnable backgroundWork) {
        Thread thread = new Thread(backgroundWork, "business-contact");
        thread.setDaemon(true);
        return thread;
    }

    private Thread exitReporterThread(Runnable backgroundWork) {
        Thread thread = new Thread(backgroundWork, "process-exit-reporter");
        thread.setDaemon(true);
        return thread;
    }

    private Thread ledgerThread(Runnable backgroundWork) {
        Thread thread = new Thread(backgroundWork, "gapless-ledger");
        thread.setDaemon(true);
        return thread;
    }

    private Thread playerReleaseThread(Runnable backgroundWork) {
        Thread thread = new Thread(backgroundWork, "gapless-player-release");
        thread.setDaemon(true);
        return thread;
    }

    private Thread goLiveStartThread(Runnable backgroundWork) {
        Thread thread = new Thread(backgroundWork, "go-live-start");
        thread.setDaemon(true);
        return thread;
    }

    private Thread engineThread(Runnable backgroundWork) {
        Thread thread = new Thread(backgroundWork, "gapless-engine-bg");
        thread.setDaemon(true);
        return thread;
    }

    private Thread prefetchThread(Runnable backgroundWork) {
        Thread thread = new Thread(backgroundWork, "page-prefetch");
        thread.setDaemon(true);
        return thread;
    }

    private Thread diagnosticsThread(Runnable backgroundWork) {
        Thread thread = new Thread(backgroundWork, "playback-diagnostics");
        thread.setDaemon(true);
        // Priority 1 is Thread.MIN_PRIORITY, so diagnostics yield to playback and network threads.
        thread.setPriority(1);
        return thread;
    }
}
