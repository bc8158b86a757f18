/*
 * Wraps the backend HTTP endpoints for live sessions: health check, room resolution, session
 * create, fetch, start, stop and other actions, mock comments, ignored-account lists and private
 * audio downloads. Most methods build a request with newAuthorizedRequest and resolveBackendUrl,
 * run it through execute so the listener sees the call, read the whole body as a string, and then
 * either parse it into a result object or turn a non-success status into a ServiceException with
 * buildBackendError. Each call made through execute is paired with releaseCall in a finally block,
 * so the listener hears about it before it runs and again afterwards. The static parse helpers
 * treat an empty body as an empty JSON object. startSession alone uses the shorter-timeout client,
 * and it returns an unknown outcome instead of throwing when the transport fails.
 */
package app.live;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okhttp3.Response;
import okhttp3.OkHttpClient;
import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Performs backend HTTP calls and reports each call to a caller-supplied listener. */
public final class LiveSessionClient {
    /**
     * Media type attached to every JSON POST body built in this class, including the fixed "{}"
     * bodies.
     */
    public static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");
    /**
     * Allowed settlement end modes; parseSession replaces any other endMode value, including an
     * empty one, with "". The set is unmodifiable, so add on it throws.
     */
    public static final Set END_MODES = Collections.unmodifiableSet(new HashSet(Arrays.asList("immediate", "played_out", "device_silent", "balance_exhausted_timeout", "finish_timeout", "backend_stopped", "backend_restarted")));

    /**
     * Application context or null, used only to read string resources and the cache directory;
     * getString falls back to "" when it is null.
     */
    public final Context context;
    public final OkHttpClient httpClient;
    /**
     * Copy of httpClient with a 5 s connect timeout and 15 s read, write and whole-call timeouts,
     * or null when httpClient is null.
     */
    public final OkHttpClient startClient;
    public final PackResultListener callback;
    /**
     * Never null: the constructor stores a trimmed copy or "", and newAuthorizedRequest adds no
     * Authorization header when it is empty.
     */
    public final String authToken;

    /**
     * Derives the bounded start client from the given client's builder, so it keeps that client's
     * other settings and changes only the four timeouts.
     */
    public LiveSessionClient(Context context, OkHttpClient httpClient, PackResultListener callback, String authToken) {
        OkHttpClient boundedClient = null;
        this.context = context == null ? null : context.getApplicationContext();
        this.httpClient = httpClient;
        if (httpClient != null) {
            OkHttpClient.Builder builder = httpClient.newBuilder();
            TimeUnit unit = TimeUnit.SECONDS;
            builder.connectTimeout(5L, TimeUnit.SECONDS);
            builder.readTimeout(15L, unit);
            builder.writeTimeout(15L, unit);
            builder.callTimeout(15L, unit);
            boundedClient = new OkHttpClient(builder);
        }
        this.startClient = boundedClient;
        this.callback = callback;
        this.authToken = authToken == null ? "" : authToken.trim();
    }

    /**
     * GETs the merchant's ignored-account list through executeJson, which already maps HTTP and
     * parse failures to ServiceException. The map gets one entry for each Platform value, even
     * when the response lacks "platforms" or a platform's code key; in that case parseAccounts
     * receives null. A missing maxEntriesPerPlatform defaults to 100 and a missing
     * ignoreOwnAccount to true.
     */
    public final ChannelSelection loadIgnoredAccounts(String baseUrl, String merchId) throws ServiceException {
        // ignoredAccountsPath URL-encodes the merchant id, so an id such as "a b" appears as
        // "a%20b" in the path.
        RequestBuilder builder = newRequest(baseUrl, ignoredAccountsPath(merchId));
        builder.useGet();
        JSONObject json = executeJson(builder);
        EnumMap accounts = new EnumMap<>(Platform.class);
        JSONObject platforms = json.optJSONObject("platforms");
        for (Platform platform : Platform.values()) {
            JSONArray array = platforms == null ? null : platforms.optJSONArray(platform.code);
            (accounts).put(platform, ChannelSelection.parseAccounts(array));
        }
        return new ChannelSelection(
                json.optInt("maxEntriesPerPlatform", 100),
                json.optBoolean("ignoreOwnAccount", true),
                accounts
        );
    }

    /**
     * POSTs the room URL and returns the parsed room; a null roomUrl is sent as "". A positive
     * timeoutMillis replaces only the call timeout, on a derived client; zero or a negative value
     * uses httpClient unchanged. Success needs a non-blank webRid, and ownerNickname is trimmed
     * and defaults to "". A non-success status, a missing webRid or malformed JSON, and a
     * transport failure each map to a ServiceException with a different message resource.
     */
    public final ResolvedRoom resolveRoom(String baseUrl, String merchId, String roomUrl, long timeoutMillis) throws ServiceException {
        JSONObject body;
        try {
            body = new JSONObject();
            // With a fixed key and a string value this put does not normally throw; a failure is
            // raised as IllegalStateException rather than ServiceException.
            body.put("url", roomUrl == null ? "" : roomUrl);
        } catch (JSONException e) {
            throw new IllegalStateException("Could not build the resolve-room payload.", e);
        }
        Request request;
        try {
            RequestBuilder builder = newAuthorizedRequest();
            builder.setUrl(LiveHelpers.resolveBackendUrl(baseUrl, "api/merchants/" + merchId + "/live/resolve-room"));
            builder.setMethod("POST", RequestBody.create(body.toString(), JSON_MEDIA_TYPE));
            request = builder.build();
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException while building the URL or request surfaces as a
            // ServiceException before any call is created or reported.
            throw new ServiceException(getString(2131887795), getString(2131886641));
        }
        OkHttpClient client = httpClient;
        Call call;
        // The timed branch reports the new call to the listener itself, the same way execute does,
        // so the finally below still pairs it with releaseCall.
        if (timeoutMillis > 0L) {
            OkHttpClient.Builder timedBuilder = client.newBuilder();
            timedBuilder.callTimeout(timeoutMillis, TimeUnit.MILLISECONDS);
            call = new OkHttpClient(timedBuilder).newCall(request);
            PackResultListener cb = this.callback;
            if (cb != null) cb.onRejected(call);
        } else {
            call = execute(request, client);
        }
        try {
            Response response = call.execute();
            try {
                ResponseBody bodyValue = response.body();
                // The body is read in full before the status check; a missing body becomes "".
                String responseBody = bodyValue == null ? "" : bodyValue.string();
                if (!response.isSuccessful()) {
                    throw new ServiceException(getString(2131887795), getString(2131887796));
                }
                try {
                    // parseWebRid runs first and throws JSONException on a missing webRid, which
                    // the catch below turns into a ServiceException.
                    return new ResolvedRoom(
                            parseWebRid(responseBody),
                            trimToEmpty(toJsonObject(responseBody).optString("ownerNickname", "")),
                            RoomDetails.parse(responseBody)
                    );
                } catch (JSONException e) {
                    throw new ServiceException(0, getString(2131887795), getString(2131887796));
                }
            } finally {
                response.close();
            }
        } catch (java.io.IOException e) {
            throw new ServiceException(0, getString(2131887795), getString(2131887797));
        } finally {
            releaseCall(call);
        }
    }

    /**
     * GETs one session by id, with sessionId appended to the path as given; executeSessionRequest
     * parses the body and maps failures.
     */
    public final LiveResult fetchSession(String baseUrl, String sessionId) throws ServiceException {
        Request request;
        try {
            RequestBuilder builder = newAuthorizedRequest();
            builder.setUrl(LiveHelpers.resolveBackendUrl(baseUrl, "api/sessions/" + sessionId));
            builder.useGet();
            request = builder.build();
        } catch (IllegalArgumentException e) {
            throw new ServiceException(getString(2131886649), getString(2131886641));
        }
        return executeSessionRequest(request, getString(2131886649), getString(2131886656));
    }

    /**
     * Validates the base URL locally before any request, then GETs /health and passes the parsed
     * result to ensureBackendReady. It returns normally only when the HTTP status is a success,
     * the body's status is "ok" and ensureBackendReady accepts the profile; every other outcome
     * throws a ServiceException.
     */
    public final void fetchHealth(String baseUrl) throws ServiceException {
        UrlCheck linkCheck = ViewUtils.checkUrl(baseUrl);
        // A rejected URL fails here with the message derived from linkCheck, so no call is created
        // or reported to the listener.
        if (!ViewUtils.isAllowedHttpUrl(baseUrl)) {
            throw new ServiceException(getString(2131886649), ViewUtils.urlCheckMessage(context, linkCheck));
        }
        Request request;
        try {
            RequestBuilder builder = newAuthorizedRequest();
            builder.setUrl(LiveHelpers.resolveBackendUrl(baseUrl, "health"));
            builder.useGet();
            request = builder.build();
        } catch (IllegalArgumentException e) {
            throw new ServiceException(getString(2131886649), getString(2131886640));
        }
        Call call = execute(request, httpClient);
        try {
            Response response = call.execute();
            try {
                ResponseBody body = response.body();
                String responseBody = body == null ? "" : body.string();
                if (!response.isSuccessful()) {
                    throw buildBackendError(getString(2131886649), getString(2131886660), response.code(), responseBody);
                }
                ensureBackendReady(parseHealth(responseBody));
            } finally {
                response.close();
            }
        } catch (java.io.IOException e) {
            // networkError checks the URL again and picks a message from the exception type.
            throw networkError(baseUrl, e);
        } catch (HealthNotOkException e) {
            throw new ServiceException(getString(2131886649), getString(2131886661));
        } catch (MessageException e) {
            // The MessageException text from ensureBackendReady selects the message: one for tts
            // not ready, one for douyin not ready, and a general one for "backend_not_ready" and
            // any other text.
            throw new ServiceException(getString(2131886649), getString("commercial_tts_not_ready".equals(e.message) ? 2131886638 : ("commercial_douyin_not_ready".equals(e.message) ? 2131886636 : 2131886637)));
        } catch (JSONException e) {
            throw new ServiceException(getString(2131886649), getString(2131886642));
        } finally {
            releaseCall(call);
        }
    }

    /**
     * Builds the body with buildLinkImportRequest, then adds broadcastMode and voiceRotationPolicy
     * only when they are non-empty and expectedDurationHours only when it is positive, so 0 or a
     * negative value leaves the field out. A JSONException or IllegalArgumentException while
     * building the body becomes a ServiceException before any request is made.
     */
    public final LiveResult createSession(String baseUrl, String productCode, String promotion, String broadcastMode, String voiceRotationPolicy, int expectedDurationHours, String normalizedSelling, Platform platform, ChannelsAccount account) throws ServiceException {
        JSONObject body;
        try {
            body = ActivityHelper.buildLinkImportRequest(productCode, promotion, normalizedSelling, platform, account);
            if (broadcastMode != null && !broadcastMode.isEmpty()) {
                body.put("broadcastMode", broadcastMode);
            }
            if (voiceRotationPolicy != null && !voiceRotationPolicy.isEmpty()) {
                body.put("voiceRotationPolicy", voiceRotationPolicy);
            }
            if (expectedDurationHours > 0) {
                body.put("expectedDurationHours", expectedDurationHours);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new ServiceException(getString(2131886655), getString(2131887901));
        }
        Request request;
        try {
            RequestBuilder builder = newAuthorizedRequest();
            builder.setUrl(LiveHelpers.resolveBackendUrl(baseUrl, "api/sessions"));
            builder.setMethod("POST", RequestBody.create(body.toString(), JSON_MEDIA_TYPE));
            request = builder.build();
        } catch (IllegalArgumentException e) {
            throw new ServiceException(getString(2131886655), getString(2131886641));
        }
        return executeSessionRequest(request, getString(2131886655), getString(2131886654));
    }

    /**
     * Starts a session and returns a Notice instead of throwing when the outcome cannot be known.
     * Kind 1 is a 202 with an optional startStatus. Kind 2 is any other success whose body parses
     * to a session. Kind 3 carries a reason such as "gateway_503" or the exception's simple class
     * name. Other failure statuses and unparseable success bodies still throw ServiceException.
     */
    public final Notice startSession(String baseUrl, String sessionId) throws ServiceException {
        String title = getString(2131886657);
        String message = getString(2131886656);
        Request request;
        try {
            RequestBuilder builder = newAuthorizedRequest();
            builder.setUrl(LiveHelpers.resolveBackendUrl(baseUrl, "api/sessions/" + sessionId + "/start"));
            // The client handles both 200 and 202 responses.
            builder.addHeader("Prefer", "respond-async");
            builder.setMethod("POST", RequestBody.create("{}", JSON_MEDIA_TYPE));
            request = builder.build();
        } catch (IllegalArgumentException e) {
            throw new ServiceException(title, getString(2131886641));
        }
        // Only the start request uses the client with the shorter timeouts.
        OkHttpClient client = startClient != null ? startClient : httpClient;
        Call call = execute(request, client);
        try {
            Response response = call.execute();
            try {
                int code = response.code();
                ResponseBody body = response.body();
                String responseBody = body == null ? "" : body.string();
                // Preference-Applied may list several comma-separated preferences, each with
                // ;-parameters. For "return=minimal, respond-async; wait=10" the token before ';'
                // in the second item is "respond-async", so preferenceApplied becomes true; the
                // match ignores case.
                String appliedHeader = response.header("Preference-Applied");
                boolean preferenceApplied = false;
                if (appliedHeader != null) {
                    for (String preference : appliedHeader.split(",")) {
                        if ("respond-async".equalsIgnoreCase(preference.split(";", 2)[0].trim())) {
                            preferenceApplied = true;
                            break;
                        }
                    }
                }
                if (!response.isSuccessful()) {
                    // Gateway errors without a backend error code leave the start outcome unknown.
                    if ((code == 502 || code == 503 || code == 504)
                            && parseErrorCode(responseBody).isEmpty()) {
                        return new Notice(3, false, null, null,
                                "gateway_" + code);
                    }
                    throw buildBackendError(title, message, code, responseBody);
                }
                // A 202 returns before parseSession, so its body need not contain a session id.
                if (code == 202) {
                    SessionStatus startStatus;
                    try {
                        JSONObject json = toJsonObject(responseBody);
                        startStatus = SessionStatus.fromJson(
                                json.optJSONObject("startStatus"));
                    } catch (JSONException e) {
                        // The start status is optional for an accepted request.
                        startStatus = null;
                    }
                    return new Notice(1, preferenceApplied,
                            startStatus, null, "");
                }
                // Any other 2xx, such as 200 or 201, must carry a session. An empty 204 body
                // parses to {}, parseSession returns null for it, and the method throws with the
                // second message.
                JSONObject json;
                try {
                    json = toJsonObject(responseBody);
                } catch (JSONException e) {
                    throw new ServiceException(title, getString(2131886652));
                }
                LiveResult status = parseSession(json);
                if (status == null) throw new ServiceException(title, getString(2131886653));
                return new Notice(2, preferenceApplied, null, status, "");
            } finally {
                response.close();
            }
        } catch (java.io.IOException e) {
            // A transport failure leaves the start outcome unknown.
            return new Notice(3, false, null, null,
                    e.getClass().getSimpleName());
        } finally {
            releaseCall(call);
        }
    }

    /**
     * Posts a mock comment with the caller's Idempotency-Key and returns the trimmed audioEventId
     * from an accepted response. A response with accepted false or a blank audioEventId throws the
     * same ServiceException as malformed JSON, because parseMockCommentResponse reports both as
     * JSONException.
     */
    public final String postMockComment(String baseUrl, String sessionId, String userName, String content, String idempotencyKey) throws ServiceException {
        JSONObject body;
        try {
            body = new JSONObject();
            body.put("userName", userName);
            body.put("content", content);
        } catch (JSONException e) {
            throw new IllegalStateException("Could not build the mock comment payload.", e);
        }
        Request request;
        try {
            RequestBuilder builder = newAuthorizedRequest();
            builder.setUrl(LiveHelpers.resolveBackendUrl(baseUrl, "api/sessions/" + sessionId + "/mock-comment"));
            builder.addHeader("Idempotency-Key", idempotencyKey);
            builder.setMethod("POST", RequestBody.create(body.toString(), JSON_MEDIA_TYPE));
            request = builder.build();
        } catch (IllegalArgumentException e) {
            throw new ServiceException(getString(2131886659), getString(2131886641));
        }
        Call call = execute(request, httpClient);
        try {
            Response response = call.execute();
            try {
                ResponseBody bodyValue = response.body();
                String responseBody = bodyValue == null ? "" : bodyValue.string();
                if (!response.isSuccessful()) {
                    ServiceException error = buildBackendError(getString(2131886659), getString(2131886658), response.code(), responseBody);
                    String errorCode;
                    try {
                        // The code is read from error.code only, unlike parseErrorCode, which also
                        // falls back to a top-level code.
                        JSONObject errorJson = toJsonObject(responseBody).optJSONObject("error");
                        errorCode = errorJson == null ? "" : errorJson.optString("code", "");
                    } catch (JSONException e) {
                        errorCode = "";
                    }
                    // These codes are reported without the backend error details.
                    if ("COMMERCIAL_COMMENT_PUBLICATION_PENDING".equals(errorCode)
                            || "OUTPUT_SUBSCRIBER_UNAVAILABLE".equals(errorCode)) {
                        // Only title, detail and hint are carried over; the backend code and HTTP
                        // status set by buildBackendError are not.
                        throw new ServiceException(error.title, error.detail, error.hint);
                    }
                    throw error;
                }
                try {
                    return parseMockCommentResponse(responseBody);
                } catch (JSONException e) {
                    throw new ServiceException(getString(2131886659), getString(2131886652), "");
                }
            } finally {
                response.close();
            }
        } catch (java.io.IOException e) {
            // The network-failure resource is formatted with the generic mock-comment failure text
            // as its argument.
            throw new ServiceException(getString(2131886659), getString(2131886651, getString(2131886658)), "");
        } finally {
            releaseCall(call);
        }
    }

    /**
     * Only "immediate" and "drained" are sent as a mode, compared after trimming, so " drained "
     * is sent as drained. Null, blank or any other value, such as "later", sends "{}".
     */
    public final LiveResult stopSession(String baseUrl, String sessionId, String stopMode) throws ServiceException {
        String mode = stopMode == null ? "" : stopMode.trim();
        String payload = "immediate".equals(mode) || "drained".equals(mode)
            ? KeyBuilder.concat("{\"mode\":\"", mode, "\"}")
            : "{}";
        return postSessionAction(baseUrl, sessionId, "stop", payload);
    }

    /**
     * Synchronous stop with an empty body. The call is created directly on httpClient, not through
     * execute, so the listener is not told about it. IO and URL-building errors are swallowed;
     * other runtime exceptions still propagate.
     */
    public final void stopSessionQuietly(String baseUrl, String sessionId) {
        try {
            RequestBuilder builder = newAuthorizedRequest();
            builder.setUrl(LiveHelpers.resolveBackendUrl(baseUrl, "api/sessions/" + sessionId + "/stop"));
            builder.setMethod("POST", RequestBody.create("{}", JSON_MEDIA_TYPE));
            Request request = builder.build();
            // The response is closed at once and its status and body are ignored, so a 4xx or 5xx
            // goes unreported.
            httpClient.newCall(request).execute().close();
        } catch (java.io.IOException | IllegalArgumentException e) {
            // Best effort: failures are ignored.
        }
    }

    /**
     * 32 MiB (33,554,432 bytes), the limit on the bytes read from one private audio response.
     */
    private static final long MAX_PRIVATE_AUDIO_BYTES = 32L * 1024L * 1024L;

    /**
     * Downloads one audio item into a temp file in the cache directory, hashing it with SHA-256
     * while writing. It returns the file with its size and hex digest once
     * ViewUtils.checkAudioUpload accepts it. Failures are ServiceExceptions from buildLocalError,
     * with a reason string that names the case; the retryable flag is true only for network
     * failures and for 408, 429 or 5xx statuses. cancelHolder, when given, can cancel the call
     * from another thread before or during the download.
     */
    public final FileCacheEntry downloadPrivateAudio(
            LiveSlot2 slot, String deviceId, CancelableHolder cancelHolder) throws ServiceException {
        // A null slot fails before any request, so no call is reported to the listener.
        if (slot == null) {
            throw buildLocalError(2131887949, "private_audio_missing_item", false);
        }
        Request request;
        try {
            RequestBuilder builder;
            // For an enabled slot the request is built only when slot.platform equals the trimmed
            // deviceId and slot.lastUsed is later than the current time; otherwise it fails as an
            // invalid authorization. This branch also sends the slot's primaryTag and the device
            // id as headers.
            if (slot.enabled) {
                if (!slot.platform.equals(
                        trimToEmpty(deviceId))
                        || slot.lastUsed <= System.currentTimeMillis()) {
                    throw buildLocalError(2131887947, "private_audio_authorization_invalid", false);
                }
                builder = new RequestBuilder(6);
                builder.setUrl(ActivityHelper.requireNonBlank(slot.label, "Audio URL"));
                builder.addHeader("Authorization", AuthApiClient.toBearer(
                        ActivityHelper.requireNonBlank(this.authToken, "Authentication token")));
                builder.addHeader("x-audio-authorization",
                        ActivityHelper.requireNonBlank(slot.primaryTag, "Private audio authorization"));
                builder.addHeader("x-device-session-id",
                        ActivityHelper.requireNonBlank(deviceId, "Device session id"));
                builder.useGet();
            } else {
                builder = new RequestBuilder(6);
                builder.setUrl(ActivityHelper.requireNonBlank(slot.label, "Audio URL"));
                builder.addHeader("Authorization", AuthApiClient.toBearer(
                        ActivityHelper.requireNonBlank(this.authToken, "Authentication token")));
                builder.useGet();
            }
            request = builder.build();
        } catch (IllegalArgumentException e) {
            // Any IllegalArgumentException raised while building the URL or headers maps to the
            // same invalid-authorization error as the check above.
            throw buildLocalError(2131887947, "private_audio_authorization_invalid", false);
        }
        // The call is reported to the listener here, so the finally at the end pairs it with
        // releaseCall even when cancellation comes first.
        Call call = execute(request, httpClient);
        if (cancelHolder != null) {
            // If the holder was released before the call existed, the call is cancelled without
            // being published; call.execute() then fails with an IOException, which maps to the
            // retryable network error.
            if (cancelHolder.released) {
                call.cancel();
            } else {
                cancelHolder.pending.set(call);
                // A cancel that raced with publishing the call must still cancel it.
                if (cancelHolder.released) {
                    AtomicReference ref = cancelHolder.pending;
                    do {
                        // Clearing the reference before invoking d means d runs here only while
                        // cancelHolder.pending still held this call. If another value has already
                        // replaced it, the loop ends without invoking d.
                        if (ref.compareAndSet(call, null)) {
                            call.cancel();
                            break;
                        }
                    } while (ref.get() == call);
                }
            }
        }
        // Stays null until a success response with a body arrives. On an IOException or
        // ServiceException any created file is deleted; on success it is handed to the returned
        // FileCacheEntry.
        File temporaryFile = null;
        try {
            // try-with-resources closes the response, and with it the body stream, on every path
            // out of this block.
            try (Response response = call.execute()) {
                int status = response.code();
                // 307 and 308, like 300 to 303 below, become a non-retryable
                // private_audio_redirect_rejected error. 304 to 306 are not 2xx, so they reach the
                // non-retryable rejected-status path.
                if (status == 307 || status == 308) {
                    throw buildLocalError(2131887947, "private_audio_redirect_rejected", false);
                }
                switch (status) {
                    case 300:
                    case 301:
                    case 302:
                    case 303:
                        throw buildLocalError(2131887947, "private_audio_redirect_rejected", false);
                    default:
                        // A success response without a body falls through to the status check
                        // below. Since a 2xx is not 408, 429 or 5xx, it is reported as a
                        // non-retryable rejection.
                        if (response.isSuccessful() && response.body() != null) {
                            // From here on the temp file exists, and the IOException and
                            // ServiceException handlers below delete it.
                            temporaryFile = File.createTempFile(
                                    "assistant-audio-", ".cache",
                                    context.getCacheDir());
                            MessageDigest digest;
                            try {
                                digest = MessageDigest.getInstance("SHA-256");
                            } catch (NoSuchAlgorithmException error) {
                                throw new IllegalStateException(
                                        "SHA-256 is unavailable.", error);
                            }
                            long total = 0L;
                            try (InputStream body = response.body().byteStream();
                                    FileOutputStream output =
                                            new FileOutputStream(temporaryFile)) {
                                // 16 KiB buffer; a read of 0 bytes is skipped and -1 ends the
                                // loop.
                                byte[] buffer = new byte[16 * 1024];
                                while (true) {
                                    int read = body.read(buffer);
                                    if (read < 0) {
                                        break;
                                    }
                                    if (read == 0) {
                                        continue;
                                    }
                                    // The total is checked before hashing and writing, so the
                                    // chunk that first pushes the total past 33,554,432 bytes is
                                    // never written. The resulting IOException becomes the
                                    // retryable network error, and the partial file is deleted.
                                    total += read;
                                    // Reject payloads above the size bound.
                                    if (total > MAX_PRIVATE_AUDIO_BYTES) {
                                        throw new java.io.IOException(
                                                "audio download exceeded bounded size");
                                    }
                                    digest.update(buffer, 0, read);
                                    output.write(buffer, 0, read);
                                }
                                output.flush();
                            }
                            // Each digest byte becomes two lowercase hex digits. Masking with 0xff
                            // turns a byte of -1 into 255, formatted as "ff", so the 32-byte
                            // SHA-256 yields a 64-character string.
                            byte[] hash = digest.digest();
                            StringBuilder hex = new StringBuilder(hash.length * 2);
                            for (byte value : hash) {
                                hex.append(String.format("%02x", value & 0xff));
                            }
                            String sha256 = hex.toString();
                            String expectedMimeType = slot.note;
                            String contentType = response.header("Content-Type");
                            // The declared Content-Length (-1 when unknown), the counted total,
                            // the slot's expected MIME type, the response Content-Type, slot.mode
                            // and the computed hash are judged together; only verdict 1 accepts
                            // the file.
                            int verdict = ViewUtils.checkAudioUpload(
                                    response.body().contentLength(),
                                    total,
                                    expectedMimeType,
                                    contentType,
                                    slot.mode,
                                    sha256);
                            if (verdict != 1) {
                                // Verdict 5 maps to the checksum-mismatch message, 4 to an invalid
                                // content type, 3 to a length mismatch, and any other value except
                                // 1 to an empty response; none of these is retryable.
                                throw verdict != 5
                                        ? buildLocalError(2131887951,
                                        verdict != 4
                                                ? verdict == 3 ? "private_audio_length_mismatch"
                                                : "private_audio_empty_response"
                                                : "private_audio_content_type_invalid", false)
                                        : buildLocalError(2131887948,
                                        "private_audio_checksum_mismatch", false);
                            }
                            // On success the temp file is kept and passed to the returned entry,
                            // together with the byte count and hash.
                            return new FileCacheEntry(
                                    temporaryFile, total, sha256);
                        }
                        int httpStatus = response.code();
                        // 408, 429 and any status of 500 or more are retryable; every other
                        // non-success status is not.
                        throw (httpStatus == 408 || httpStatus == 429
                                || httpStatus >= 500)
                                ? buildLocalError(2131887950,
                                "private_audio_http_retryable", true)
                                : buildLocalError(2131887951,
                                "private_audio_http_rejected", false);
                }
            } catch (java.io.IOException error) {
                // deleteFile accepts null, which covers failures that happen before the temp file
                // is created.
                deleteFile(temporaryFile);
                throw buildLocalError(2131887950,
                        "private_audio_network_failed", true);
            } catch (ServiceException error) {
                deleteFile(temporaryFile);
                throw error;
            }
        } finally {
            // Runs on success and failure alike, so a holder that fires after this point no longer
            // finds this call in pending.
            if (cancelHolder != null) {
                AtomicReference ref = cancelHolder.pending;
                // Removes this call from cancelHolder.pending and leaves any other value in place.
                // The loop repeats only while compareAndSet fails but the reference still holds
                // this call.
                while (!ref.compareAndSet(call, null) && ref.get() == call) {
                }
            }
            releaseCall(call);
        }
    }

    /**
     * POSTs to api/sessions/{id}/{action}. A null or whitespace-only body is sent as "{}"; any
     * other body is sent untrimmed. stopSession goes through here.
     */
    public final LiveResult postSessionAction(String baseUrl, String sessionId, String action, String bodyJson) throws ServiceException {
        Request request;
        try {
            RequestBuilder builder = newAuthorizedRequest();
            builder.setUrl(LiveHelpers.resolveBackendUrl(baseUrl, "api/sessions/" + sessionId + "/" + action));
            String body = bodyJson == null ? "{}" : (bodyJson.trim().isEmpty() ? "{}" : bodyJson);
            builder.setMethod("POST", RequestBody.create(body, JSON_MEDIA_TYPE));
            request = builder.build();
        } catch (IllegalArgumentException e) {
            throw new ServiceException(getString(2131887870), getString(2131886641));
        }
        return executeSessionRequest(request, getString(2131887870), getString(2131886656));
    }

    /**
     * Every call created here is reported before it runs. Callers invoke releaseCall in a finally
     * so onAccepted follows once per call.
     */
    public final Call execute(Request request, OkHttpClient client) {
        // The call is created but not run; callers invoke execute() or cancel() on it themselves.
        Call call = client.newCall(request);
        PackResultListener cb = this.callback;
        if (cb != null) cb.onRejected(call);
        return call;
    }

    /**
     * Returns "" for every resource when there is no context, so error titles and messages are
     * then empty strings.
     */
    public final String getString(int resId, Object... args) {
        return context == null ? "" : context.getString(resId, args);
    }

    /**
     * Used by loadIgnoredAccounts. Unlike the other builders in this class it leaves the method
     * unset, and a URL error here uses a title resource that executeJson also uses.
     */
    public final RequestBuilder newRequest(String baseUrl, String path) throws ServiceException {
        try {
            RequestBuilder builder = newAuthorizedRequest();
            builder.setUrl(LiveHelpers.resolveBackendUrl(baseUrl, path));
            return builder;
        } catch (IllegalArgumentException e) {
            throw new ServiceException(getString(2131886972), getString(2131886641));
        }
    }

    /**
     * Runs a built request on httpClient and returns the body as JSON, treating a blank body as
     * {}. A non-success status throws with the parsed backend code, message and details, and is
     * retryable for 5xx. Any other failure, including an IOException or a body that is not a JSON
     * object, throws a retryable ServiceException with an empty code.
     */
    public final JSONObject executeJson(RequestBuilder builder) throws ServiceException {
        Call call = execute(builder.build(), httpClient);
        try {
            try (Response response = call.execute()) {
                ResponseBody body = response.body();
                String responseBody = body == null ? "" : body.string();
                if (!response.isSuccessful()) {
                    // The retryable flag is true when response.code() is 500 or more.
                    throw new ServiceException(getString(2131886972), getString(2131887004), "", false, parseErrorCode(responseBody), response.code() >= 500, response.code(), parseErrorMessage(responseBody), parseErrorDetails(responseBody));
                }
                return responseBody.trim().isEmpty() ? new JSONObject() : new JSONObject(responseBody);
            } catch (ServiceException e) {
                throw e;
            } catch (Exception e) {
                throw new ServiceException(getString(2131886972), getString(2131887004), "", false, "", true);
            }
        } finally {
            releaseCall(call);
        }
    }

    public final RequestBuilder newAuthorizedRequest() {
        RequestBuilder builder = new RequestBuilder(6);
        String token = this.authToken;
        if (!token.isEmpty()) builder.addHeader("Authorization", AuthApiClient.toBearer(token));
        return builder;
    }

    /**
     * Shared by fetchSession, createSession and postSessionAction. A 2xx body must parse as JSON
     * and contain a non-blank id. A non-success status goes through buildBackendError with the
     * caller's title and fallback message. A transport failure formats the caller's message into
     * the network-failure resource.
     */
    public final LiveResult executeSessionRequest(Request request, String title, String message) throws ServiceException {
        Call call = execute(request, httpClient);
        try {
            Response response = call.execute();
            try {
                ResponseBody body = response.body();
                String responseBody = body == null ? "" : body.string();
                if (response.isSuccessful()) {
                    JSONObject json;
                    try {
                        json = toJsonObject(responseBody);
                    } catch (JSONException e) {
                        throw new ServiceException(title, getString(2131886652));
                    }
                    LiveResult status = parseSession(json);
                    if (status == null) throw new ServiceException(title, getString(2131886653));
                    return status;
                } else {
                    throw buildBackendError(title, message, response.code(), responseBody);
                }
            } finally {
                response.close();
            }
        } catch (java.io.IOException e) {
            throw new ServiceException(0, title, getString(2131886651, message));
        } finally {
            releaseCall(call);
        }
    }

    /**
     * The second listener notification for a call, after the one from execute; it runs whether the
     * call succeeded, failed or was cancelled.
     */
    public final void releaseCall(Call call) {
        PackResultListener cb = this.callback;
        if (cb != null) cb.onAccepted(call);
    }

    /**
     * Local failures always use the same title resource and an empty hint. The trimmed reason goes
     * in the position that executeJson fills with the backend error code.
     */
    public final ServiceException buildLocalError(int messageRes, String reason, boolean retryable) {
        return new ServiceException(getString(2131887870), getString(messageRes), "", false, reason.trim(), retryable);
    }

    /**
     * Profile "commercial-live" needs tts "ready", douyin "connected" or "available", and ready
     * true, checked in that order so the first missing one names the error. "commercial-mock" and
     * "generic" need only ready true. Any other profile, including "", fails with
     * backend_not_ready. For example, commercial-live with tts "blocked" throws
     * commercial_tts_not_ready even when ready is false.
     */
    public static void ensureBackendReady(ChannelInfo2 health) throws MessageException {
        boolean tts = "ready".equals(health.ttsStatus);
        boolean douyin = "connected".equals(health.douyinStatus) || "available".equals(health.douyinStatus);
        if ("commercial-live".equals(health.profile)) {
            if (!tts) throw new MessageException("commercial_tts_not_ready");
            if (!douyin) throw new MessageException("commercial_douyin_not_ready");
            if (!health.ready) throw new MessageException("backend_not_ready");
        } else if (!("commercial-mock".equals(health.profile) && health.ready) && !("generic".equals(health.profile) && health.ready)) {
            throw new MessageException("backend_not_ready");
        }
    }

    /**
     * The URL check on the normalized base takes priority over the exception type. Otherwise
     * UnknownHostException, ConnectException and SocketTimeoutException each get a specific
     * message; anything else gets a generic one through the constructor with a leading 0.
     */
    public final ServiceException networkError(String baseUrl, java.io.IOException e) {
        UrlCheck check = ViewUtils.checkUrl(LiveHelpers.normalizeBaseUrl(baseUrl));
        if (check.kind == 3) return new ServiceException(getString(2131886649), ViewUtils.urlCheckMessage(context, check));
        if (e instanceof UnknownHostException) return new ServiceException(getString(2131886649), getString(2131886650));
        if (e instanceof ConnectException) return new ServiceException(getString(2131886649), getString(2131886645));
        if (e instanceof SocketTimeoutException) return new ServiceException(getString(2131886649), getString(2131886648));
        return new ServiceException(0, getString(2131886649), getString(2131886646));
    }

    /**
     * Builds the user message and a diagnostic string from a failed response. For a 409 with code
     * "X" the diagnostic is "httpStatus=409 backendCode=X"; without a code it is just
     * "httpStatus=409". The two duration codes show the backend message, or a fixed message when
     * it is empty. Every other code formats the backend message, or the caller's fallback,
     * together with the status into a resource. All results are non-retryable.
     */
    public final ServiceException buildBackendError(String title, String fallback, int statusCode, String responseBody) {
        String backendCode = parseErrorCode(responseBody);
        String backendMsg = parseErrorMessage(responseBody);
        JSONObject details = parseErrorDetails(responseBody);
        String diagnostic = "httpStatus=" + statusCode + (backendCode.isEmpty() ? "" : " backendCode=" + backendCode);
        if ("LIVE_DURATION_INSUFFICIENT".equals(backendCode)) {
            return new ServiceException(title, backendMsg.isEmpty() ? getString(2131886644) : backendMsg, diagnostic, false, backendCode, false, statusCode, backendMsg, details);
        }
        if ("LIVE_DURATION_EXHAUSTED".equals(backendCode)) {
            return new ServiceException(title, backendMsg.isEmpty() ? getString(2131886643) : backendMsg, diagnostic, false, backendCode, false, statusCode, backendMsg, details);
        }
        return new ServiceException(title, getString(2131886639, backendMsg.isEmpty() ? fallback : backendMsg, statusCode), diagnostic, false, backendCode, false, statusCode, backendMsg, details);
    }

    /**
     * Returns null for a null object or a blank id, which callers turn into a ServiceException.
     * Missing strings become "", the epochs default to 0, and settlement is null when it is
     * absent.
     */
    public static LiveResult parseSession(JSONObject json) {
        if (json == null) {
            return null;
        }
        String id = json.optString("id", "").trim();
        if (id.isEmpty()) {
            return null;
        }
        JSONObject adapterState = json.optJSONObject("adapterState");
        JSONObject readiness = json.optJSONObject("readiness");
        String status = json.optString("status", "").trim();
        String adapterStatus = adapterState == null ? "" : adapterState.optString("status", "").trim();
        String runId = json.optString("runId", "").trim();
        long sessionEpoch = json.optLong("sessionEpoch", 0L);
        long subscriberEpoch = json.optLong("subscriberEpoch", 0L);
        boolean outputPaused = json.optBoolean("outputPaused", false);
        String knowledge = readiness == null ? "" : readiness.optString("knowledge", "").trim();
        String voice = readiness == null ? "" : readiness.optString("voice", "").trim();
        String telemetry = readiness == null ? "" : readiness.optString("telemetry", "").trim();
        String activation = readiness == null ? "" : readiness.optString("activation", "").trim();
        JSONObject settlementJson = json.optJSONObject("settlement");
        SessionSettlement settlement;
        if (settlementJson == null) {
            settlement = null;
        } else {
            String rawEndMode = settlementJson.optString("endMode", "").trim();
            // Unknown end modes are reported as empty.
            String endMode = !END_MODES.contains(rawEndMode) ? "" : rawEndMode;
            long billedSeconds = settlementJson.optLong("billedSeconds", 0L);
            long playedSeconds = settlementJson.optLong("playedSeconds", 0L);
            long synthesizedSeconds = settlementJson.optLong("synthesizedSeconds", 0L);
            long unplayedSeconds = settlementJson.optLong("unplayedSeconds", 0L);
            // interactionCount and openSeconds are -1 when the key is absent or not a number,
            // which keeps them distinct from a real 0; the other settlement counters default to 0.
            long interactionCount = settlementJson.has("interactionCount") ? settlementJson.optLong("interactionCount", -1L) : -1L;
            long openSeconds = settlementJson.has("openSeconds") ? settlementJson.optLong("openSeconds", -1L) : -1L;
            settlement = new SessionSettlement(billedSeconds, playedSeconds, synthesizedSeconds, unplayedSeconds, endMode, interactionCount, openSeconds);
        }
        String statusReasonCode = json.optString("statusReasonCode", "").trim();
        // SessionStatus.fromJson receives null when startStatus is missing or not an object.
        SessionStatus startStatus = SessionStatus.fromJson(json.optJSONObject("startStatus"));
        return new LiveResult(id, status, adapterStatus, runId, sessionEpoch, subscriberEpoch, outputPaused, knowledge, voice, telemetry, activation, settlement, statusReasonCode, startStatus);
    }

    /**
     * Best effort: a file that cannot be deleted now is scheduled for deletion when the JVM exits;
     * null and missing files are ignored.
     */
    public static void deleteFile(File file) {
        if (file != null && file.exists() && !file.delete()) file.deleteOnExit();
    }

    public static String ignoredAccountsPath(String merchantId) {
        return "api/merchants/" + urlEncode(merchantId) + "/ignored-accounts";
    }

    /**
     * Reports a rejection or a missing id as JSONException, so postMockComment handles them in the
     * same catch as unparseable JSON. An empty body parses to {}, and accepted is then false.
     */
    public static String parseMockCommentResponse(String body) throws JSONException {
        JSONObject json = toJsonObject(body);
        if (!json.optBoolean("accepted", false)) {
            throw new JSONException("Mock comment response was not accepted.");
        }
        String audioEventId = trimToEmpty(json.optString("audioEventId", ""));
        if (audioEventId.isEmpty()) {
            throw new JSONException("Mock comment response is missing audioEventId.");
        }
        return audioEventId;
    }

    /**
     * Prefers a non-blank error.code and falls back to a top-level code; for {"error":{"code":"
     * "},"code":"X"} it returns "X". Null, empty or non-JSON bodies give "" and never an
     * exception.
     */
    public static String parseErrorCode(String body) {
        try {
            if (body == null || body.isEmpty()) return "";
            JSONObject json = toJsonObject(body);
            JSONObject error = json.optJSONObject("error");
            String code = error == null ? "" : trimToEmpty(error.optString("code", ""));
            return code.isEmpty() ? trimToEmpty(json.optString("code", "")) : code;
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Tries, in order: error.details; the error object itself when it has sessionId, deviceOnline
     * or reason; a top-level details object; and the whole body when it has reason. Returns a new
     * empty object when none of these match or the body is not JSON, so callers never get null.
     */
    public static JSONObject parseErrorDetails(String body) {
        try {
            if (body == null || body.isEmpty()) return new JSONObject();
            JSONObject json = toJsonObject(body);
            JSONObject error = json.optJSONObject("error");
            JSONObject details = error == null ? null : error.optJSONObject("details");
            if (details != null) return details;
            if (error != null && (error.has("sessionId") || error.has("deviceOnline") || error.has("reason"))) return error;
            JSONObject topLevel = json.optJSONObject("details");
            if (topLevel != null) return topLevel;
            if (json.has("reason")) return json;
            return new JSONObject();
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * Same lookup as parseErrorCode, but for "message": a trimmed error.message, otherwise the
     * top-level message, otherwise "".
     */
    public static String parseErrorMessage(String body) {
        try {
            if (body == null || body.isEmpty()) return "";
            JSONObject json = toJsonObject(body);
            JSONObject error = json.optJSONObject("error");
            String message = error == null ? "" : trimToEmpty(error.optString("message", ""));
            return message.isEmpty() ? trimToEmpty(json.optString("message", "")) : message;
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Throws HealthNotOkException unless status is "ok", in any letter case. readiness.tts and
     * readiness.douyin may each be a plain string, taken trimmed, or an object; a missing or
     * differently typed entry yields "missing".
     */
    public static ChannelInfo2 parseHealth(String body) throws JSONException {
        JSONObject json = toJsonObject(body);
        String status = trimToEmpty(json.optString("status", ""));
        if (!"ok".equalsIgnoreCase(status)) throw new HealthNotOkException("Health status is not ok.");
        JSONObject readiness = json.optJSONObject("readiness");
        Object ttsRaw = readiness == null ? null : readiness.opt("tts");
        Object douyinRaw = readiness == null ? null : readiness.opt("douyin");
        boolean ready = json.optBoolean("ready", false);
        String profile = trimToEmpty(json.optString("profile", ""));
        // Extract tts ready status
        String ttsStatus = "missing";
        if (ttsRaw instanceof String) ttsStatus = trimToEmpty((String) ttsRaw);
        else if (ttsRaw instanceof JSONObject) {
            JSONObject tts = (JSONObject) ttsRaw;
            // tts counts as "ready" only when all four flags are true; a single false or absent
            // flag gives "blocked".
            boolean allGates = tts.optBoolean("processListening", false) && tts.optBoolean("routeValidated", false)
                    && tts.optBoolean("modelLoaded", false) && tts.optBoolean("voiceWarmReady", false);
            ttsStatus = allGates ? "ready" : "blocked";
        }
        // Extract douyin connection status
        String douyinStatus = "missing";
        if (douyinRaw instanceof String) douyinStatus = trimToEmpty((String) douyinRaw);
        else if (douyinRaw instanceof JSONObject) {
            JSONObject douyin = (JSONObject) douyinRaw;
            String st = trimToEmpty(douyin.optString("status", ""));
            // The object's own status takes priority. Without one, ready true maps to "available",
            // which ensureBackendReady accepts, and anything else to "blocked".
            douyinStatus = st.isEmpty() ? (douyin.optBoolean("ready", false) ? "available" : "blocked") : st;
        }
        return new ChannelInfo2(ready, profile, ttsStatus, douyinStatus);
    }

    /**
     * A null or blank body becomes an empty object instead of a parse error. Any other text must
     * be a JSON object, otherwise JSONException is thrown, so a top-level array fails.
     */
    public static JSONObject toJsonObject(String body) throws JSONException {
        if (body == null || body.trim().isEmpty()) return new JSONObject();
        return new JSONObject(body);
    }

    public static String parseWebRid(String body) throws JSONException {
        String webRid = trimToEmpty(toJsonObject(body).optString("webRid", ""));
        if (webRid.isEmpty()) {
            throw new JSONException("Resolve-room response is missing webRid.");
        }
        return webRid;
    }

    public static String trimToEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * URLEncoder produces form encoding with '+' for spaces, and replacing '+' with %20 gives
     * path-style encoding. A literal plus is already encoded as %2B, so it is unaffected: "a+b c"
     * becomes "a%2Bb%20c". Null is encoded as "".
     */
    public static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value.trim(), "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // Java platforms are required to support UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
