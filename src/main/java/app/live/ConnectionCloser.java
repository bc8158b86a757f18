package app.live;

import okhttp3.OkHttpClient;

public final class ConnectionCloser implements Runnable {

    public final OkHttpClient owner;

    public final int mode;

    public ConnectionCloser(OkHttpClient owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Mode 0 closes idle pooled connections; any other mode hands the client to
        // ActivityHelper.shutdownClient.
        switch (this.mode) {
            case 0:
                this.owner.connectionPool().evictAll();
                return;
            default:
                ActivityHelper.shutdownClient(this.owner);
                return;
        }
    }
}
