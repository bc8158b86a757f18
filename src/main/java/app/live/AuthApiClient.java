/*
 * Blocking client for the backend's auth and account endpoints, built on OkHttp and org.json. Each
 * call trims and checks its inputs, resolves the URL through LiveHelpers.resolveBackendUrl, and
 * sends the request through execute. execute returns the raw body on success and turns non-2xx
 * replies, I/O failures and bad URLs into ApiException3. register runs its own request so that the
 * server's message text reaches the exception. Login, register and token rotation all read the
 * token through parseLoginResponse. OkHttp's execute blocks the calling thread, so these methods
 * belong off the main thread.
 */
package app.live;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AuthApiClient {
    /**
     * One shared OkHttp client is used for every request; the constructor rejects null.
     */
    public final OkHttpClient client;

    public AuthApiClient(OkHttpClient httpClient) {
        if (httpClient == null) {
            throw new IllegalArgumentException("HTTP client is required.");
        }
        this.client = httpClient;
    }

    /**
     * deviceLabel is optional and is left out of the body when blank. device is dereferenced
     * without a check and must be non-null.
     */
    public final DistributorInfo login(String serverUrl, String username, String password, String deviceLabel, DeviceProfile device) throws ApiException3 {
        // A blank username or password throws IllegalArgumentException here, before any network
        // call, not ApiException3. The password is trimmed as well.
        String trimmedUsername = requireNonBlank(username, "Username is required.");
        String trimmedPassword = requireNonBlank(password, "Password is required.");
        JSONObject body = new JSONObject();
        try {
            body.put("username", trimmedUsername);
            body.put("password", trimmedPassword);
            if (deviceLabel != null && !deviceLabel.trim().isEmpty()) {
                body.put("deviceLabel", deviceLabel.trim());
            }
            body.put("client", device.toJson());
        } catch (JSONException e) {
            throw new ApiException3("Could not build the login request.");
        }
        RequestBuilder builder = new RequestBuilder(6);
        builder.setUrl(LiveHelpers.resolveBackendUrl(serverUrl, "api/auth/login"));
        builder.setMethod("POST", RequestBody.create(body.toString(), jsonMediaType));
        // The success body must carry a non-blank token, or the call fails with "Login response is
        // invalid."
        return parseLoginResponse(execute(builder.build()));
    }

    public final AccountInfo fetchAccount(String serverUrl, String token) throws ApiException3 {
        RequestBuilder builder = new RequestBuilder(6);
        builder.setUrl(LiveHelpers.resolveBackendUrl(serverUrl, "api/me"));
        // A blank token fails here with a TOKEN_INVALID ApiException3 before any request is sent.
        builder.addHeader("Authorization", bearerHeader(token));
        builder.useGet();
        String responseBody = execute(builder.build());
        try {
            JSONObject root = new JSONObject(responseBody);
            JSONObject actorJson = root.optJSONObject("actor");
            JSONArray merchantsJson = root.optJSONArray("merchants");
            // The thrown JSONException is caught below and reported as an invalid account
            // response.
            if (actorJson == null || merchantsJson == null) {
                throw new JSONException("Missing actor or merchants.");
            }
            ArrayList merchants = new ArrayList<>();
            for (int i = 0; i < merchantsJson.length(); i++) {
                JSONObject merchantJson = merchantsJson.optJSONObject(i);
                if (merchantJson == null) {
                    throw new JSONException("Invalid merchant.");
                }
                // Every merchant needs a non-blank id and name and a permissionKeys array.
                // merchantRole may be empty.
                String merchantId = requireNonBlank(merchantJson.optString("id", ""), "Merchant id is required.");
                String merchantName = requireNonBlank(merchantJson.optString("name", ""), "Merchant name is required.");
                String merchantRole = merchantJson.optString("merchantRole", "").trim();
                ArrayList permissionKeys = parseMerchantKeys(merchantJson.optJSONArray("permissionKeys"));
                MerchantInfo merchant = new MerchantInfo(merchantId, merchantName, merchantRole, permissionKeys);
                merchants.add(merchant);
            }
            // The actor must have a non-blank id, username and tenantRole, or the whole response
            // is rejected. A single bad merchant also rejects everything.
            String actorId = requireNonBlank(actorJson.optString("id", ""), "Actor id is required.");
            String actorUsername = requireNonBlank(actorJson.optString("username", ""), "Username is required.");
            String actorRole = requireNonBlank(actorJson.optString("tenantRole", ""), "Role is required.");
            String expiresAt = actorJson.optString("expiresAt", "").trim();
            DistributorInfo distributorAdmin = DistributorInfo.parseDistributor(root.optJSONObject("distributorAdmin"));
            AccountInfo info = new AccountInfo();
            info.username = actorUsername;
            info.tenantRole = actorRole;
            info.merchants = ListUtils.copyOf(merchants);
            info.distributorAdmin = distributorAdmin;
            return info;
        } catch (JSONException | IllegalArgumentException e) {
            throw new ApiException3("Account response is invalid.");
        }
    }

    /**
     * Success is signalled only by the absence of an exception; the response body is ignored.
     */
    public final void changePassword(String serverUrl, String token, String currentPassword, String newPassword) throws ApiException3 {
        String trimmedCurrentPassword = requireNonBlank(currentPassword, "Current password is required.");
        String trimmedNewPassword = requireNonBlank(newPassword, "New password is required.");
        JSONObject body = new JSONObject();
        try {
            body.put("currentPassword", trimmedCurrentPassword);
            body.put("newPassword", trimmedNewPassword);
        } catch (JSONException e) {
            throw new ApiException3("Could not build the password request.");
        }
        RequestBuilder builder = new RequestBuilder(6);
        builder.setUrl(LiveHelpers.resolveBackendUrl(serverUrl, "api/me/security/password"));
        builder.addHeader("Authorization", bearerHeader(token));
        builder.setMethod("POST", RequestBody.create(body.toString(), jsonMediaType));
        execute(builder.build());
    }

    public final void logout(String serverUrl, String token) throws ApiException3 {
        RequestBuilder builder = new RequestBuilder(6);
        builder.setUrl(LiveHelpers.resolveBackendUrl(serverUrl, "api/auth/logout"));
        builder.addHeader("Authorization", bearerHeader(token));
        // The endpoint receives an empty JSON object as its body. A failure status still throws
        // through execute.
        builder.setMethod("POST", RequestBody.create("{}", jsonMediaType));
        execute(builder.build());
    }

    public final DistributorInfo rotateToken(String serverUrl, String token, String idempotencyKey, DeviceProfile device) throws ApiException3 {
        // The key is trimmed and sent as the Idempotency-Key header. A blank key throws
        // IllegalArgumentException.
        String trimmedIdempotencyKey = requireNonBlank(idempotencyKey, "Token rotation idempotency key is required.");
        JSONObject body = new JSONObject();
        try {
            body.put("client", device.toJson());
        } catch (JSONException e) {
            throw new ApiException3("Could not build the token rotation request.");
        }
        RequestBuilder builder = new RequestBuilder(6);
        builder.setUrl(LiveHelpers.resolveBackendUrl(serverUrl, "api/auth/rotate"));
        builder.addHeader("Authorization", bearerHeader(token));
        builder.addHeader("Idempotency-Key", trimmedIdempotencyKey);
        builder.setMethod("POST", RequestBody.create(body.toString(), jsonMediaType));
        return parseLoginResponse(execute(builder.build()));
    }

    /**
     * Unlike login, inputs are not checked locally: null fields become empty strings and
     * validation is left to the server. agreementAccepted is always sent as true.
     */
    public final DistributorInfo register(String serverUrl, String username, String password, String termsVersion, String privacyVersion, DeviceProfile device) throws ApiException3 {
        try {
            JSONObject body = new JSONObject();
            try {
                body.put("username", username == null ? "" : username);
                body.put("password", password == null ? "" : password);
                body.put("agreementAccepted", true);
                body.put("termsVersion", termsVersion == null ? "" : termsVersion);
                body.put("privacyVersion", privacyVersion == null ? "" : privacyVersion);
                body.put("client", device.toJson());
            } catch (JSONException e) {
                // Build failures raise an ApiException3 whose code, reason and message are all
                // empty and whose status is 0.
                throw new ApiException3("", "", 0, "");
            }
            RequestBuilder builder = new RequestBuilder(6);
            builder.setUrl(LiveHelpers.resolveBackendUrl(serverUrl, "api/auth/register"));
            builder.setMethod("POST", RequestBody.create(body.toString(), jsonMediaType));
            Request request = builder.build();
            try {
                Response response = client.newCall(request).execute();
                DistributorInfo result;
                try {
                    ResponseBody responseBody = response.body();
                    // The body can be read only once, so it is kept as a string for both the error
                    // fields and the token parse.
                    String responseString = responseBody == null ? "" : responseBody.string();
                    if (!response.isSuccessful()) {
                        int statusCode = response.code();
                        String errorCode = parseErrorCode(responseString);
                        String errorReason = parseErrorReason(responseString);
                        String errorMessage = "";
                        try {
                            JSONObject json = new JSONObject(responseString);
                            JSONObject envelopeError = json.optJSONObject("error");
                            // The message comes from the error envelope when there is one,
                            // otherwise from the top level. For example, status 409 with
                            // {"error":{"code":"X","message":"Name in use"}} gives
                            // ApiException3("X", "", 409, "Name in use").
                            String message = envelopeError != null ? envelopeError.optString("message", "") : json.optString("message", "");
                            errorMessage = message != null ? message.trim() : "";
                        } catch (JSONException e) {
                            // Preserve the original code and reason even if the body is not recognizable JSON.
                        }
                        throw new ApiException3(errorCode, errorReason, statusCode, errorMessage);
                    }
                    result = parseLoginResponse(responseString);
                } catch (Throwable e3) {
                    // The response is closed on every failure path. A close error is attached as
                    // suppressed so the original failure is the one thrown.
                    try { response.close(); } catch (Throwable e4) { e3.addSuppressed(e4); }
                    throw e3;
                }
                response.close();
                return result;
            } catch (IOException | IllegalArgumentException e2) {
                // Transport failures become NETWORK_ERROR with status 0, so callers can tell them
                // apart from HTTP errors.
                throw new ApiException3("NETWORK_ERROR", "", 0, "");
            }
        } catch (Throwable failure) {
            // This lets ApiException3 propagate unchanged.
            throw rethrowUnchecked(failure);
        }
    }

    /**
     * The cast to T is erased at compile time, so a checked exception passes through without being
     * wrapped. The RuntimeException return type lets callers write "throw".
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static DistributorInfo parseLoginResponse(String responseBody) throws ApiException3 {
        try {
            // A null body becomes "", which fails JSON parsing and ends in ApiException3.
            JSONObject json = new JSONObject(responseBody == null ? "" : responseBody);
            String token = requireNonBlank(json.optString("token", ""), "Login response did not include a token.");
            // expiresAt is trimmed and may be empty.
            return new DistributorInfo(token, json.optString("expiresAt", "").trim(), (byte) 0);
        } catch (JSONException | IllegalArgumentException e) {
            throw new ApiException3("Login response is invalid.");
        }
    }

    /**
     * A missing array is rejected. A blank entry throws IllegalArgumentException, which
     * fetchAccount maps to its invalid-response error.
     */
    public static ArrayList parseMerchantKeys(JSONArray permissionKeys) throws JSONException {
        if (permissionKeys == null) {
            throw new JSONException("Merchant permission keys are required.");
        }
        ArrayList keys = new ArrayList<>();
        for (int i = 0; i < permissionKeys.length(); i++) {
            keys.add(requireNonBlank(permissionKeys.getString(i), "Merchant permission key is required."));
        }
        return keys;
    }

    /**
     * Returns the body string for any 2xx status. On error, the message is picked from the code:
     * INVALID_CREDENTIALS gives "Invalid username or password.", AUTHENTICATION_REQUIRED gives
     * "Authentication expired.", and anything else, including an empty code, gives "Commercial
     * request failed."
     */
    public final String execute(Request request) throws ApiException3 {
        try {
            Response response = client.newCall(request).execute();
            String responseString;
            try {
                ResponseBody responseBody = response.body();
                responseString = responseBody == null ? "" : responseBody.string();
                if (!response.isSuccessful()) {
                    int statusCode = response.code();
                    String errorCode = parseErrorCode(responseString);
                    String errorReason = parseErrorReason(responseString);
                    String errorCode2 = parseErrorCode(responseString);
                    throw new ApiException3(errorCode, errorReason, statusCode, "INVALID_CREDENTIALS".equals(errorCode2) ? "Invalid username or password." : "AUTHENTICATION_REQUIRED".equals(errorCode2) ? "Authentication expired." : "Commercial request failed.");
                }
            } catch (Throwable e) {
                try { response.close(); } catch (Throwable e2) { e.addSuppressed(e2); }
                throw e;
            }
            response.close();
            return responseString;
        } catch (IOException | IllegalArgumentException e) {
            // Connection and read failures, and argument errors from building the call, become a
            // plain unavailable-backend error.
            throw new ApiException3("Commercial backend is unavailable.");
        }
    }

    /**
     * Turns a blank token into a TOKEN_INVALID ApiException3 with status 401 and a fixed
     * user-facing message, instead of an IllegalArgumentException.
     */
    public static String bearerHeader(String token) throws ApiException3 {
        try {
            return toBearer(token);
        } catch (IllegalArgumentException e) {
            throw new ApiException3("TOKEN_INVALID", "", 401, "\u767b\u5f55\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55\u3002");
        }
    }

    public static String toBearer(String token) {
        return "Bearer " + requireNonBlank(token, "Authentication token is required.");
    }

    /**
     * Null counts as empty. Returns the trimmed value, so "  bob " gives "bob", while "   " throws
     * with the given message.
     */
    public static String requireNonBlank(String value, String message) {
        String stringValue = value == null ? "" : value.trim();
        if (stringValue.isEmpty()) {
            throw new IllegalArgumentException(message);
        }
        return stringValue;
    }

    /**
     * Shared content type for every JSON request body.
     */
    public static final MediaType jsonMediaType;

    static {
        jsonMediaType = MediaType.get("application/json; charset=utf-8");
    }

    /**
     * Prefers error.code when the error object has that key, otherwise the top-level code.
     * {"error":{"code":" X "}} gives "X", {"code":"Y"} gives "Y", and a body that is not JSON
     * gives "".
     */
    public static String parseErrorCode(String responseBody) {
        try {
            JSONObject json = new JSONObject(responseBody == null ? "" : responseBody);
            JSONObject envelopeError = json.optJSONObject("error");
            if (envelopeError != null && envelopeError.has("code")) {
                return envelopeError.optString("code", "").trim();
            }
            return json.optString("code", "").trim();
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Same lookup order as parseErrorCode, applied to the reason field.
     */
    public static String parseErrorReason(String responseBody) {
        try {
            JSONObject json = new JSONObject(responseBody == null ? "" : responseBody);
            JSONObject envelopeError = json.optJSONObject("error");
            if (envelopeError != null && envelopeError.has("reason")) {
                return envelopeError.optString("reason", "").trim();
            }
            return json.optString("reason", "").trim();
        } catch (JSONException e) {
            return "";
        }
    }
}
