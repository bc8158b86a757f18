package app.live;

/**
 * The WebHost's periodic task (kind 4): every 2 s while the host lives, runs the hook script
 * again, so frames the page added since the last pass get the hook too.
 */
public final class HostTask implements Runnable {
    public final int kind;
    public final WebHost host;

    public HostTask(int kind, WebHost host) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public void run() {
        if (host.destroyed || host.webView == null) {
            return;
        }
        host.webView.evaluateJavascript(host.hookScript, null);
        host.mainHandler.postDelayed(this, 2000L);
    }
}
