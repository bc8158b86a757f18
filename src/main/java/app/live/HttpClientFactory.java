/*
 * Builds one OkHttpClient at class load, with a shared AppHeadersInterceptor, a 5-second connect
 * timeout and 15-second read, write and ping settings, and derives stricter clients from it.
 */
package app.live;

import okhttp3.OkHttpClient;

import java.util.concurrent.TimeUnit;

public abstract class HttpClientFactory {

    public static final AppHeadersInterceptor interceptor =
            new AppHeadersInterceptor();

    public static final OkHttpClient defaultClient;

    static {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.addInterceptor(interceptor);
        TimeUnit unit = TimeUnit.SECONDS;
        builder.connectTimeout(5L, unit);
        builder.pingInterval(15L, unit);
        builder.readTimeout(15L, unit);
        builder.writeTimeout(15L, unit);
        defaultClient = new OkHttpClient(builder);
    }

    /**
     * Each call returns a new client derived from defaultClient, keeping its interceptor but using
     * 3-second phase limits and a 5-second cap per call.
     */
    public static OkHttpClient newQuickClient() {
        OkHttpClient.Builder builder = defaultClient.newBuilder();
        TimeUnit unit = TimeUnit.SECONDS;
        builder.connectTimeout(3L, unit);
        builder.readTimeout(3L, unit);
        builder.writeTimeout(3L, unit);
        builder.callTimeout(5L, unit);
        return new OkHttpClient(builder);
    }
}
