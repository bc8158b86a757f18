package app.live;

/**
 * Collects the events of a WeChat Channels live room through its hidden web page (a WebHost);
 * stop() ends the collection and releases the page (app.sheet.TaskRunnable kind 21).
 */
public final class ChannelsCollector {
    public final WebHost host;
    public boolean stopped;

    public ChannelsCollector(WebHost host) {
        this.host = host;
    }

    public void stop() {
        if (!stopped) {
            stopped = true;
            host.destroy();
        }
    }
}
