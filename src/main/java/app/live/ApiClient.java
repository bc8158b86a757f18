/*
 * Wraps the backend's JSON endpoints over OkHttp. Each request method builds a Request with
 * RequestBuilder, resolves its path against the caller's base URL through
 * LiveHelpers.resolveBackendUrl, and adds a Bearer header where the endpoint needs the user.
 * executeJson sends the request, turns the reply into a JSONObject or an ApiException, and the
 * caller maps the fields into a result object. fetchContactQr skips executeJson because it reads
 * raw image bytes under a size cap. Every call uses execute(), so it blocks the calling thread
 * until the backend answers.
 */
package app.live;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okhttp3.Response;
import okhttp3.OkHttpClient;
import java.io.IOException;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class ApiClient {
    /**
     * Media type for every JSON request body built here.
     */
    public static final MediaType jsonType = MediaType.get("application/json; charset=utf-8");
    /**
     * One shared client sends every request; the constructor rejects null so later calls never
     * need to check it.
     */
    public final OkHttpClient http;

    public ApiClient(OkHttpClient http) {
        if (http == null) {
            throw new IllegalArgumentException("HTTP client is required.");
        }
        this.http = http;
    }

    /**
     * The first character must be a letter or digit, then letters, digits, '.', '_' or '-'. So
     * "shop-1" passes, while "", "/x" and "a/b" fail; a merchant id placed in a URL path cannot
     * add path segments.
     */
    public static final Pattern merchantIdPattern = Pattern.compile("^[A-Za-z0-9][A-Za-z0-9._-]*$");
    private static final int CONTACT_QR_MAX_BYTES = 200 * 1024; // 200KB

    /**
     * Folds absent, JSON null and blank values into null. For example "  abc " gives "abc" and "
     * " gives null, so callers test one case.
     */
    public static String optTrimmedString(JSONObject object, String key) {
        if (!object.has(key) || object.isNull(key)) {
            return null;
        }
        String value = object.optString(key, "").trim();
        return value.isEmpty() ? null : value;
    }

    /**
     * Posts the password to the deregistration endpoint and returns the reply's trimmed message,
     * which is null when the reply has none.
     */
    public final MessageText deregister(String backendBaseUrl, String accessToken, String password) throws ApiException {
        JSONObject body = new JSONObject();
        try {
            // A null password is sent as an empty string rather than leaving the key out.
            body.put("password", password == null ? "" : password);
        } catch (JSONException e) {
            throw new ApiException(0, "INVALID_REQUEST", "请求格式不正确。");
        }

        RequestBuilder builder = new RequestBuilder(6);
        builder.setUrl(LiveHelpers.resolveBackendUrl(backendBaseUrl, "api/me/deregistration"));
        // String.concat throws on a null argument, so accessToken must be non-null here and in the
        // other authorized calls.
        builder.addHeader("Authorization", "Bearer ".concat(accessToken));
        builder.setMethod("POST", RequestBody.create(body.toString(), jsonType));

        JSONObject data = executeJson(builder.build());
        String message = optTrimmedString(data, "message");
        optTrimmedString(data, "voicePurgeState");
        return new MessageText(message);
    }

    /**
     * Runs the request synchronously and returns the parsed body on a 2xx reply. A non-JSON body
     * becomes INVALID_RESPONSE, an error status becomes an ApiException built from the body, and
     * an I/O failure becomes NETWORK_ERROR with status 0.
     */
    public final JSONObject executeJson(Request request) throws ApiException {
        try (Response response = http.newCall(request).execute()) {
            ResponseBody body = response.body();
            // A missing body reads as "", and "" then parses to an empty object, so a 204-style
            // reply still yields a JSONObject.
            String responseText = body == null ? "" : body.string();
            JSONObject data;
            try {
                // Parsing happens before the status check, so a non-JSON error page is reported as
                // INVALID_RESPONSE carrying the HTTP status, not as REQUEST_FAILED.
                data = responseText.isEmpty() ? new JSONObject() : new JSONObject(responseText);
            } catch (JSONException exception) {
                throw new ApiException(response.code(), "INVALID_RESPONSE", "服务响应格式不正确。");
            }
            if (!response.isSuccessful()) {
                JSONObject error = data.optJSONObject("error");
                // A nested "error" object takes precedence over top-level fields. With
                // {"error":{"code":"X"}} the code is "X" and the message is ""; with {} the code
                // is REQUEST_FAILED.
                String code = error == null
                        ? data.optString("code", "REQUEST_FAILED")
                        : error.optString("code", "REQUEST_FAILED");
                String message = error == null
                        ? data.optString("message", "")
                        : error.optString("message", "");
                /* The reason comes from the nested error when it carries one, else from the top level. */
                String reason = error != null && error.has("reason") ? error.optString("reason", "") : data.optString("reason", "");
                throw new ApiException(code, reason, response.code(), message);
            }

            return data;
        } catch (IOException exception) {
            throw new ApiException(0, "NETWORK_ERROR", "无法连接后端服务，请检查网络。");
        }
    }

    /**
     * Reads the public app configuration, which needs no token, and reduces each optional section
     * to a typed value or a fixed default.
     */
    public final PendingCredentials fetchAppConfig(String backendBaseUrl) throws ApiException {
        RequestBuilder builder = new RequestBuilder(6);
        builder.setUrl(LiveHelpers.resolveBackendUrl(backendBaseUrl, "api/app-config"));
        builder.useGet();
        JSONObject data = executeJson(builder.build());

        JSONObject legal = data.optJSONObject("legal");
        JSONObject contactNode = data.optJSONObject("contact");
        DistributorInfo contact = null;
        if (contactNode != null) {
            String wechatId = optTrimmedString(contactNode, "wechatId");
            String qrImageUrl = optTrimmedString(contactNode, "qrImageUrl");
            // A contact is built only when at least one of the two fields is non-blank; otherwise
            // contact stays null.
            if (wechatId != null || qrImageUrl != null) {
                contact = new DistributorInfo(wechatId, qrImageUrl, (byte) 0);
            }
        }
        // Both versions are null when the "legal" section is missing.
        String termsVersion = legal == null ? null : optTrimmedString(legal, "termsVersion");
        String privacyVersion = legal == null ? null : optTrimmedString(legal, "privacyVersion");

        JSONObject trialNode = data.optJSONObject("signupTrial");
        SignupLiveTrial signupTrial = null;
        if (trialNode != null) {
            long durationSeconds = trialNode.optLong("liveDurationSeconds", 0);
            int accessDays = trialNode.optInt("accessDays", 0);
            // A trial is offered only with at least one minute and at least one day. For example
            // 30 seconds and 7 days gives null, while 3600 seconds and 7 days gives a trial.
            if (durationSeconds >= 60 && accessDays > 0) {
                signupTrial = new SignupLiveTrial(accessDays, durationSeconds);
            }
        }

        JSONObject linkNode = data.optJSONObject("linkImport");
        LinkImportConfig linkImport;
        // A missing section or one without enabled=true falls back to LinkImportConfig.DEFAULT.
        // When enabled, a maxLinks below 1 is replaced by 6, so 0 becomes 6 and 3 stays 3.
        if (linkNode != null && linkNode.optBoolean("enabled", false)) {
            int maxLinks = linkNode.optInt("maxLinks", 6);
            linkImport = new LinkImportConfig(maxLinks >= 1 ? maxLinks : 6,
                    true,
                    linkNode.optBoolean("store", false),
                    linkNode.optBoolean("useReady", false));
        } else {
            linkImport = LinkImportConfig.DEFAULT;
        }

        /* Only an explicit true switches these flags on. */
        JSONObject interactionNode = data.optJSONObject("interactionSettings");
        boolean interactionUploadEnabled = interactionNode != null
                && Boolean.TRUE.equals(interactionNode.opt("enabled"));

        JSONObject aiScriptNode = data.optJSONObject("aiScript");
        boolean aiScriptEnabled = aiScriptNode != null && Boolean.TRUE.equals(aiScriptNode.opt("enabled"));
        boolean aiScriptFree = aiScriptNode != null && Boolean.TRUE.equals(aiScriptNode.opt("free"));

        JSONObject welcomePromptsNode = data.optJSONObject("welcomePrompts");
        SyncOptions welcomePrompts;
        if (welcomePromptsNode == null) {
            welcomePrompts = SyncOptions.DEFAULT;
        } else {
            // Only a non-empty string is used as defaultText; a number, null or "" leaves it null.
            Object text = welcomePromptsNode.opt("defaultText");
            String defaultText = text instanceof String && !((String) text).isEmpty()
                    ? (String) text : null;
            welcomePrompts = new SyncOptions(
                    AudioUtils.intOrDefault(30, welcomePromptsNode.opt("maxChars")),
                    defaultText,
                    Boolean.TRUE.equals(welcomePromptsNode.opt("enabled"))
            );
        }

        return new PendingCredentials(contact, termsVersion, privacyVersion, signupTrial, linkImport,
                interactionUploadEnabled, aiScriptEnabled, aiScriptFree, welcomePrompts);
    }

    /** Sends an activation code for redemption. The code is POSTed in
     *  the body — never placed in a URL path. */
    public final LabeledValue redeemActivationCode(String backendBaseUrl, String accessToken, String activeMerchantId, String code) throws ApiException {
        JSONObject body = new JSONObject();
        try {
            body.put("code", code);
        } catch (JSONException exception) {
            throw new ApiException(0, "INVALID_REQUEST", "激活码格式不正确。");
        }

        RequestBuilder builder = new RequestBuilder(6);
        // The merchant id is trimmed before the check, so " shop-1 " is accepted as "shop-1". A
        // null id becomes "" and fails the pattern with IllegalArgumentException rather than
        // ApiException.
        String merchantId = activeMerchantId == null ? "" : activeMerchantId.trim();
        if (!merchantIdPattern.matcher(merchantId).matches()) {
            throw new IllegalArgumentException("Invalid merchantId.");
        }
        builder.setUrl(LiveHelpers.resolveBackendUrl(backendBaseUrl,
                "api/merchants/" + merchantId + "/activation-codes/redeem"));
        builder.addHeader("Authorization", "Bearer ".concat(accessToken));
        builder.setMethod("POST", RequestBody.create(body.toString(), jsonType));

        JSONObject data = executeJson(builder.build());
        JSONObject access = data.optJSONObject("access");
        // The top-level accessExpiresAt wins; access.expiresAt is read only when the top-level
        // value is absent or blank.
        String accessExpiresAt = optTrimmedString(data, "accessExpiresAt");
        if (accessExpiresAt == null && access != null) {
            accessExpiresAt = optTrimmedString(access, "expiresAt");
        }
        // NaN marks "field absent or not numeric", which selects the seconds-based value below.
        double liveDurationHoursField = data.optDouble("liveDurationHours", Double.NaN);
        // For example liveDurationSeconds 5400 gives 5400 / 3600.0 = 1.5 hours; without either
        // field the result is 0.
        double liveDurationHoursFromSeconds = data.optLong("liveDurationSeconds", 0) / 3600.0;
        double liveDurationHours = Double.isNaN(liveDurationHoursField)
                ? liveDurationHoursFromSeconds
                : liveDurationHoursField;

        // Negative hours are clamped to 0 before they reach the result.
        return new LabeledValue(accessExpiresAt, Math.max(0, liveDurationHours));
    }

    /** Fetches the contact QR image bytes from a backend path under
     *  {@code /api/app-config/contact-qr}. No credential is attached. */
    public final byte[] fetchContactQr(String backendBaseUrl, String qrPath) throws ApiException {
        // Only paths under the contact-qr prefix are fetched. Anything else, including null, fails
        // before a request is built.
        String path = qrPath == null ? "" : qrPath.trim();
        if (!path.startsWith("/api/app-config/contact-qr")) {
            throw new ApiException(0, "INVALID_RESPONSE", "二维码地址不正确。");
        }
        RequestBuilder builder = new RequestBuilder(6);
        // The leading '/' is dropped so the path is passed in the same relative form as the other
        // endpoint paths.
        builder.setUrl(LiveHelpers.resolveBackendUrl(backendBaseUrl, path.substring(1)));
        builder.useGet();
        Request request = builder.build();
        try (Response response = http.newCall(request).execute()) {
            int status = response.code();
            ResponseBody body = response.body();
            boolean success = response.isSuccessful();
            // A non-2xx status or a missing body fails with the same code as an oversized image.
            if (!success || body == null) {
                throw new ApiException(status, "CONTACT_QR_UNAVAILABLE", "二维码没取到。");
            }
            // This check runs before bytes() reads the bytes. The bytes read are then checked again,
            // so an empty body or one over 204800 bytes fails.
            if (body.contentLength() > CONTACT_QR_MAX_BYTES) {
                throw new ApiException(status, "CONTACT_QR_UNAVAILABLE", "二维码没取到。");
            }
            byte[] bytes = body.bytes();
            if (bytes.length == 0 || bytes.length > CONTACT_QR_MAX_BYTES) {
                throw new ApiException(status, "CONTACT_QR_UNAVAILABLE", "二维码没取到。");
            }
            return bytes;
        } catch (IOException exception) {
            throw new ApiException(0, "NETWORK_ERROR", "无法连接后端服务，请检查网络。");
        }
    }

    /** Renames a merchant account via PATCH /api/merchants/{id}/profile.
     *  Returns the applied name. */
    public final String renameMerchant(String backendBaseUrl, String accessToken, String merchantId, String name) throws ApiException {
        JSONObject body = new JSONObject();
        try {
            body.put("name", name);
        } catch (JSONException exception) {
            throw new ApiException(0, "INVALID_REQUEST", "账号名称格式不正确。");
        }
        RequestBuilder builder = new RequestBuilder(6);
        // Same merchant-id rule as redeemActivationCode: trimmed, then matched, then placed in the
        // path.
        String trimmedMerchantId = merchantId == null ? "" : merchantId.trim();
        if (!merchantIdPattern.matcher(trimmedMerchantId).matches()) {
            throw new IllegalArgumentException("Invalid merchantId.");
        }
        builder.setUrl(LiveHelpers.resolveBackendUrl(backendBaseUrl,
                "api/merchants/" + trimmedMerchantId + "/profile"));
        builder.addHeader("Authorization", "Bearer ".concat(accessToken));
        builder.setMethod("PATCH", RequestBody.create(body.toString(), jsonType));
        JSONObject data = executeJson(builder.build());
        // A 2xx reply without a non-blank name is treated as malformed and reported with status 0.
        String applied = data.optString("name", "").trim();
        if (applied.isEmpty()) {
            throw new ApiException(0, "INVALID_RESPONSE", "改名响应格式不正确。");
        }
        return applied;
    }
}
