package app.live;

import app.connection.Connection;
import app.http.HttpClient;
import app.io.SocketUtils;
import app.tasks.Scheduler;

import java.net.Socket;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class ConnectionCloser implements Runnable {

    public final HttpClient owner;

    public final int mode;

    public ConnectionCloser(HttpClient owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Mode 0 closes idle pooled connections; any other mode hands the client to
        // LiveScriptHelper.evictConnectionPool.
        switch (this.mode) {
            case 0:
                HttpClient client = this.owner;
                ConnectionRegistry registry = (ConnectionRegistry) client.connectionPool.delegate;
                Iterator<Connection> iterator = ((ConcurrentLinkedQueue) registry.connections).iterator();
                // Idle connections are removed and closed; connections with calls stay open
                while (iterator.hasNext()) {
                    Connection connection = iterator.next();
                    Socket closeNow = null;
                    // The empty-calls check and noNewExchanges are set together under the
                    // connection's lock, so code taking the same lock sees both or neither.
                    synchronized (connection) {
                        if (connection.calls.isEmpty()) {
                            // ConcurrentLinkedQueue iterators allow removal while the queue is
                            // modified elsewhere.
                            iterator.remove();
                            connection.noNewExchanges = true;
                            closeNow = connection.socket;
                        }
                    }
                    // The socket is closed after the lock is released so a slow close does not
                    // hold it.
                    if (closeNow != null) {
                        SocketUtils.closeQuietly(closeNow);
                    }
                }
                // With no connections left, pending cleanup work is cancelled.
                if (((ConcurrentLinkedQueue) registry.connections).isEmpty()) {
                    ((Scheduler) registry.cleanupQueue).cancelAll();
                    return;
                }
                return;
            default:
                LiveScriptHelper.evictConnectionPool(this.owner);
                return;
        }
    }
}
