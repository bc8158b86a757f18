/*
 * Creates named threads whose setup depends on kind: kinds 0 and 1 make daemon threads, and any
 * other kind makes a thread at maximum priority.
 */
package app.live;

import java.util.concurrent.ThreadFactory;

public final class DaemonThreadFactory implements ThreadFactory {
    public final int kind;
    public final String name;

    public DaemonThreadFactory(String name, int kind) {
        this.kind = kind;
        this.name = name;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        switch (kind) {
            case 0: {
                Thread thread = new Thread(runnable, name);
                thread.setDaemon(true);
                return thread;
            }
            case 1: {
                Thread thread = new Thread(runnable, name);
                thread.setDaemon(true);
                return thread;
            }
            // Daemon status is not set here, so it is inherited from the thread calling newThread.
            default: {
                Thread thread = new Thread(runnable, name);
                thread.setPriority(Thread.MAX_PRIORITY);
                return thread;
            }
        }
    }
}
