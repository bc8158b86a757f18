/*
 * OkHttp interceptor that rebuilds each outgoing request with three fixed headers, the app version
 * code, version name and app key, and passes it down the chain.
 */
package app.live;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public final class AppHeadersInterceptor implements Interceptor {
    @Override
    public final Response intercept(Interceptor.Chain chain) throws IOException {
        Request.Builder builder = chain.request().newBuilder();

        // header() replaces any value already set under the same name.
        builder.header("X-Obtaza-App-Version", String.valueOf(111));
        builder.header("X-Obtaza-App-Version-Name", "3.23.0");
        builder.header("X-Obtaza-App-Key", "YOUR_APP_KEY");

        return chain.proceed(builder.build());
    }
}
