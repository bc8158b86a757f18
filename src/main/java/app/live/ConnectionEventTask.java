package app.live;

import java.io.IOException;

import okhttp3.WebSocket;

/**
 * A close of the realtime socket, handed to the service on its task runner
 * (ActivityHelper.postConnectionEvent): the service treats it like a failed socket of that session
 * generation and reconnects.
 */
public final class ConnectionEventTask implements Runnable {
    public final ActivityHelper listener;
    public final WebSocket connection;
    public final int generation;
    public final int code;
    public final String reason;

    public ConnectionEventTask(ActivityHelper listener, WebSocket connection, int generation, int code, String reason) {
        this.listener = listener;
        this.connection = connection;
        this.generation = generation;
        this.code = code;
        this.reason = reason;
    }

    public ConnectionEventTask(ActivityHelper listener, int generation, WebSocket connection, int code, String reason) {
        this(listener, connection, generation, code, reason);
    }

    @Override
    public void run() {
        listener.service.onSocketFailure(generation, connection,
                new IOException("WebSocket closed: " + code + " " + reason));
    }
}
