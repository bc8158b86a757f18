package app.live;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.OkHttpClient;
import android.util.Base64;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relays one QR image to the backend and returns the URL the backend serves it at.
 *
 * <p>The request body is JSON {@code { "merchantId", "imageBase64", "mimeType" }},
 * plus {@code resumeToken} once a prior response handed one back. Failures are
 * reported as {@link ValidationException}.
 */
public final class QrRelayClient {
    public static final MediaType jsonType = MediaType.get("application/json; charset=utf-8");

    public final OkHttpClient http;
    /** Trimmed credential sent as the bearer token; blank sends no Authorization header. */
    public final String backendBaseUrl;
    /** Token from an earlier response, sent back as {@code resumeToken}. Held in memory
     *  only; starts empty. */
    public String resumeToken = "";

    /**
     * The second argument is stored trimmed, with null as empty. relayImage sends it as the bearer
     * credential, while the request URL comes from its baseUrl argument.
     */
    public QrRelayClient(OkHttpClient http, String backendBaseUrl) {
        this.http = http;
        this.backendBaseUrl = backendBaseUrl == null ? "" : backendBaseUrl.trim();
    }

    /**
     * Relays {@code imageBytes} (a JPEG or PNG) and returns the URL the response's
     * {@code url} carries.
     */
    public final MessageText relayImage(String baseUrl, String merchantId, byte[] imageBytes, String mimeType) throws ValidationException {
        String trimmedToken = backendBaseUrl;
        if (imageBytes == null || imageBytes.length == 0) {
            throw new ValidationException("empty image");
        }
        // 204800 bytes is 200 * 1024, the same cap ApiClient puts on contact QR images.
        if (imageBytes.length > 204800) {
            throw new ValidationException("image too large");
        }

        String trimmedMerchantId = merchantId == null ? "" : merchantId.trim();
        if (trimmedMerchantId.isEmpty()) {
            throw new ValidationException("missing merchant");
        }

        // Any value other than exactly "image/jpeg", including null, is sent as image/png.
        String resolvedMime = "image/jpeg".equals(mimeType) ? "image/jpeg" : "image/png";
        String line;
        try {
            JSONObject payloadObject = new JSONObject();
            payloadObject.put("merchantId", trimmedMerchantId);
            // NO_WRAP keeps the base64 free of line breaks inside the JSON string.
            payloadObject.put("imageBase64", Base64.encodeToString(imageBytes, Base64.NO_WRAP));
            payloadObject.put("mimeType", resolvedMime);
            if (!resumeToken.isEmpty()) {
                payloadObject.put("resumeToken", resumeToken);
            }
            line = payloadObject.toString();
        } catch (JSONException exception) {
            throw new ValidationException("could not build the payload");
        }

        Request request;
        // An IllegalArgumentException while building the request is reported as an invalid backend
        // url.
        try {
            RequestBuilder builder = new RequestBuilder(6);
            builder.setUrl(LiveHelpers.resolveBackendUrl(baseUrl, "api/qr-relay"));
            builder.setMethod("POST", RequestBody.create(line, jsonType));
            if (!trimmedToken.isEmpty()) {
                builder.addHeader("Authorization", AuthApiClient.toBearer(trimmedToken));
            }
            request = builder.build();
        } catch (IllegalArgumentException exception) {
            throw new ValidationException("invalid backend url");
        }

        try (Response response = http.newCall(request).execute()) {
            String bodyText = response.body() == null ? "" : response.body().string();
            // A failed status throws before any parsing, so the stored token stays unchanged.
            if (!response.isSuccessful()) {
                throw new ValidationException("http " + response.code());
            }
            // The url is parsed before the token is read, so a response without a url throws and
            // keeps the old token.
            MessageText result = parseRelayUrl(bodyText, baseUrl);
            /* Keep a well-formed token for the next relay; anything else is ignored. */
            try {
                String capturedToken = new JSONObject(bodyText).optString("token", "");
                // The token must be 8 to 64 letters, digits, underscores or hyphens; "abc" is
                // ignored.
                if (capturedToken.matches("[A-Za-z0-9_-]{8,64}")) {
                    resumeToken = capturedToken;
                }
            } catch (JSONException ignored) {
            }
            return result;
        } catch (IOException exception) {
            // Any IOException in the try block is reported as "network".
            throw new ValidationException("network");
        }
    }

    /**
     * Parses the relay response and returns its {@code url}, resolving a
     * host-relative url against the backend base. Malformed JSON, a missing url
     * or a missing base throw {@link ValidationException}; {@code expiresAt} is
     * read but not used.
     */
    public static MessageText parseRelayUrl(String responseBody, String backendBaseUrl) throws ValidationException {
        try {
            JSONObject root = new JSONObject(responseBody);
            String url = root.optString("url", "").trim();
            if (url.isEmpty()) {
                throw new ValidationException("missing url");
            }

            root.optString("expiresAt", "");

            if (url.startsWith("/")) {
                /* Resolve a host-relative url against the backend base. */
                String base = backendBaseUrl == null ? "" : backendBaseUrl.trim();
                while (base.endsWith("/")) {
                    base = base.substring(0, base.length() - 1);
                }
                if (base.isEmpty()) {
                    throw new ValidationException("missing backend base url");
                }
                url = base + url;
            }
            return new MessageText(url);
        } catch (JSONException exception) {
            throw new ValidationException("malformed response");
        }
    }
}
