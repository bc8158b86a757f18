package app.live;

public final class AppHeadersInterceptor implements b1.n_2 {
    @Override
    public final b1.t_2 a(g1.f chain) {
        // Every request through this interceptor gets the same three app headers.
        RequestBuilder builder = chain.e.e();

        builder.addHeader("X-Obtaza-App-Version", String.valueOf(111));
        builder.addHeader("X-Obtaza-App-Version-Name", "3.23.0");
        builder.addHeader("X-Obtaza-App-Key", "YOUR_APP_KEY");

        return chain.b(builder.build());
    }
}
