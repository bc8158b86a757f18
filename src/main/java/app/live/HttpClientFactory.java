package app.live;

import httpclient.ClientBuilder;
import httpclient.HttpClient;

import httputil.SocketUtils;

import java.util.concurrent.TimeUnit;

/**
 * Holds a shared default client: app header interceptor, 5 s connect, 15 s read and write, 15 s
 * ping.
 */
public abstract class HttpClientFactory {

    public static final AppHeadersInterceptor interceptor =
            new AppHeadersInterceptor();

    public static final HttpClient defaultClient;

    static {
        ClientBuilder builder = new ClientBuilder();
        builder.interceptors.add(interceptor);
        TimeUnit unit = TimeUnit.SECONDS;
        builder.connectTimeoutSeconds(5L);
        builder.pingInterval = SocketUtils.checkDuration("interval", 15L, unit);
        builder.readTimeout(15L, unit);
        builder.writeTimeout(15L, unit);
        defaultClient = new HttpClient(builder);
    }

    /**
     * Built from the default client, so it keeps the header interceptor. Its 3 s connect, read and
     * write times fit within a 5 s cap for the whole call.
     */
    public static HttpClient newQuickClient() {
        ClientBuilder builder = defaultClient.newBuilder();
        TimeUnit unit = TimeUnit.SECONDS;
        builder.connectTimeoutSeconds(3L);
        builder.readTimeout(3L, unit);
        builder.writeTimeout(3L, unit);
        builder.callTimeout(5L, unit);
        return new HttpClient(builder);
    }
}
