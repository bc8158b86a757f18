/*
 * Holds the collaborators an API client works with: a ContextHolder, a ForegroundStatusSupplier,
 * an OkHttpClient and a scheduler, all fixed at construction. It also holds two shared constants:
 * a JSON media type and an identifier pattern.
 */
package app.live;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;

import java.util.concurrent.ScheduledExecutorService;
import java.util.regex.Pattern;

public final class ApiClient2 implements Marker {
    public static final MediaType JSON_MEDIA_TYPE;
    public static final Pattern ID_PATTERN;

    public final ContextHolder httpClient;
    public final ForegroundStatusSupplier tokenProvider;
    public final OkHttpClient baseUrl;
    public final ScheduledExecutorService scheduler;
    public final long timeoutMillis;

    static {
        JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");
        // Accepts 1 to 128 letters, digits, underscores, dots or hyphens; the pattern has no
        // anchors, so a whole-string check needs matches() rather than find().
        ID_PATTERN = Pattern.compile("[A-Za-z0-9_.\\-]{1,128}");
    }

    public ApiClient2(ContextHolder httpClient,
            ForegroundStatusSupplier tokenProvider,
            OkHttpClient baseUrl,
            ScheduledExecutorService scheduler) {
        this.httpClient = httpClient;
        this.tokenProvider = tokenProvider;
        this.baseUrl = baseUrl;
        this.scheduler = scheduler;
        // Both bounds are constants, so the value is always 3000: min(5000, 3000) gives 3000, and
        // max(0, 3000) keeps it.
        this.timeoutMillis = Math.max(0L, Math.min(5000, 3000));
    }
}
