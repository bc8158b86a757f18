/*
 * Calls a backend's per-merchant voice-profile endpoints with JSON to create, list and delete
 * profiles and to upload a WAV reference version with consent data. Each request method builds its
 * URL through profilesUrl, which validates ids against ID_PATTERN, and adds the Authorization
 * header from checkToken. Create, list and upload go through execute; deleteProfile repeats that
 * logic with extra handling. Non-2xx responses, unparsable bodies and IO failures become
 * VoiceServiceException. Clients with different timeouts are derived from the one passed in, and
 * static parse helpers turn response JSON into VoiceAlias, CloneVoice and ServerAddress values,
 * failing when an id is blank.
 */
package app.live;

import okhttp3.Request;
import okhttp3.RequestBody;
import android.util.Base64;

import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.MediaType;
import okhttp3.ResponseBody;


import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;


import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


public final class VoiceProfileClient {

    /**
     * Content type for every JSON POST body built here.
     */
    public static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
    /**
     * The first character must be a letter or digit, and the rest may add dot, underscore and
     * hyphen; "a.b-c" passes, while "-x", "a/b" and the empty string fail, so an id cannot add
     * path segments to a URL.
     */
    public static final Pattern ID_PATTERN = Pattern.compile("^[A-Za-z0-9][A-Za-z0-9._-]*$");

    public final OkHttpClient client;
    /**
     * The derived clients inherit every setting of client and override only timeouts; uploadClient
     * carries the reference uploads.
     */
    public final OkHttpClient uploadClient;
    /**
     * Read and whole-call limits of two minutes; the other settings come from client.
     */
    public final OkHttpClient shortClient;

    public VoiceProfileClient(OkHttpClient client) {
        // Rejected up front, because both derived clients are built from this instance.
        if (client == null) {
            throw new IllegalArgumentException("HTTP client is required.");
        }
        this.client = client;
        // OkHttp's newBuilder copies the configuration and shares the original's connection pool
        // and dispatcher.
        OkHttpClient.Builder uploadBuilder = client.newBuilder();
        // An upload may spend up to five minutes in total and two minutes writing the body.
        uploadBuilder.readTimeout(5L, TimeUnit.MINUTES);
        uploadBuilder.writeTimeout(2L, TimeUnit.MINUTES);
        uploadBuilder.callTimeout(5L, TimeUnit.MINUTES);
        this.uploadClient = new OkHttpClient(uploadBuilder);
        OkHttpClient.Builder shortBuilder = client.newBuilder();
        shortBuilder.readTimeout(2L, TimeUnit.MINUTES);
        shortBuilder.callTimeout(2L, TimeUnit.MINUTES);
        this.shortClient = new OkHttpClient(shortBuilder);
    }

    /**
     * Reads the whole body as text, parses it as a JSON object and returns it for a 2xx status;
     * the try-with-resources closes the response on every path.
     */
    public static JSONObject execute(Request request, OkHttpClient usedClient) throws VoiceServiceException {
        try (Response response = usedClient.newCall(request).execute()) {
            ResponseBody body = response.body();
            String responseText = body != null ? body.string() : "";
            JSONObject json;
            try {
                // An empty body becomes an empty object, so a bodiless error still yields the
                // default code and message; text that is not a JSON object, such as an HTML page
                // or an array, goes to the catch.
                json = responseText.isEmpty() ? new JSONObject() : new JSONObject(responseText);
            } catch (JSONException error) {
                // Taken even for a 2xx status when the body is not a JSON object; the summary and
                // the status go into the exception.
                throw new VoiceServiceException(errorSummary(responseText, response.code()), response.code());
            }
            if (!response.isSuccessful()) {
                // 错误信息可能位于 "error" 对象内，也可能直接位于根对象
                JSONObject error = json.optJSONObject("error");
                String code = error == null
                        ? json.optString("code", "VOICE_REQUEST_FAILED")
                        : error.optString("code", "VOICE_REQUEST_FAILED");
                // reason falls back to the root only when error lacks the key, whereas code and
                // message use error alone once it exists; {"error":{"code":"X"},"reason":"r"}
                // gives code X, reason r and the default message.
                String reason = error != null && error.has("reason")
                        ? error.optString("reason", "")
                        : json.optString("reason", "");
                String message = error == null
                        ? json.optString("message", "音色请求失败，请稍后重试。")
                        : error.optString("message", "音色请求失败，请稍后重试。");
                throw new VoiceServiceException(response.code(), code, reason, message, errorSummary(responseText, response.code()));
            }
            return json;
        } catch (IOException error) {
            throw new VoiceServiceException(0, "NETWORK_ERROR", "无法连接音色服务，请检查网络和本地服务。");
        }
    }

    /**
     * Returns the trimmed id, so " p1 " gives "p1"; null becomes "" and fails the pattern, and the
     * failure is an unchecked IllegalArgumentException.
     */
    public static String requireValidId(String value, String name) {
        String id = value == null ? "" : value.trim();
        if (!ID_PATTERN.matcher(id).matches() || ".".equals(id) || "..".equals(id)) {
            throw new IllegalArgumentException(name.concat(" is invalid."));
        }
        return id;
    }

    /**
     * Wraps the token through AuthApiClient.toBearer and maps its IllegalArgumentException to a
     * 401 TOKEN_INVALID error, so a bad token surfaces like a server rejection.
     */
    public static String checkToken(String token) throws VoiceServiceException {
        try {
            return AuthApiClient.toBearer(token);
        } catch (IllegalArgumentException error) {
            throw new VoiceServiceException(401, "TOKEN_INVALID", "登录已失效，请重新登录。");
        }
    }

    /**
     * merchantId " m1 " yields "api/merchants/m1/voice-profiles", resolved against backendUrl by
     * LiveHelpers.resolveBackendUrl.
     */
    public static String profilesUrl(String backendUrl, String merchantId) {
        return LiveHelpers.resolveBackendUrl(
                backendUrl,
                "api/merchants/" + requireValidId(merchantId, "merchantId") + "/voice-profiles");
    }

    /**
     * Returns the trimmed value; null or whitespace-only input throws with the caller's message.
     */
    public static String requireNonEmpty(String value, String message) {
        String normalized = value == null ? "" : value.trim();
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException(message);
        }
        return normalized;
    }

    /**
     * JSONObject.put declares a checked JSONException, which this rethrows unchecked so body
     * building stays linear.
     */
    public static void putUnchecked(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * 截取响应体前 240 个码点并转义换行、制表符，生成错误摘要。
     */
    public static String errorSummary(String responseText, int status) {
        String text = responseText == null ? "" : responseText;
        // Counting code points rather than chars keeps a surrogate pair from being split at the
        // cut.
        int totalCodePoints = text.codePointCount(0, text.length());
        int maxCodePoints = Math.min(totalCodePoints, 240);
        // Truncation happens before escaping, so the preview can exceed 240 chars; backslashes are
        // escaped first so the later escapes are not doubled, and "a\nb" becomes a\\nb.
        String preview = text.substring(0, text.offsetByCodePoints(0, maxCodePoints))
                .replace("\\", "\\\\")
                .replace("\r", "\\r")
                .replace("\n", "\\n")
                .replace("\t", "\\t");
        // The ellipsis marks a cut: 300 code points give the first 240 plus "…", while an empty
        // body yields "HTTP 500，响应体前缀：<empty>" for status 500.
        if (totalCodePoints > maxCodePoints) {
            preview = preview + "…";
        }
        return "HTTP " + status + "，响应体前缀：" + (preview.isEmpty() ? "<empty>" : preview);
    }

    /**
     * 以 JSON 上传录音 WAV 作为音色资料的参考版本，使用 uploadClient。
     *
     * @throws VoiceServiceException 上传失败
     */
    public void uploadReferenceVersion(
            String backendUrl,
            String merchantId,
            String profileId,
            String token,
            byte[] wavBytes,
            ServerAddress consent,
            String idempotencyKey
    ) throws VoiceServiceException {
        // Empty or missing audio fails with status 0 before any encoding or network work.
        if (wavBytes == null || wavBytes.length == 0) {
            throw new VoiceServiceException(0, "UNSAFE_VOICE_REFERENCE_AUDIO", "录音数据为空，请重新录制。");
        }
        JSONObject body = new JSONObject();
        // NO_WRAP produces one unbroken Base64 line to embed in the JSON string.
        String base64 = Base64.encodeToString(wavBytes, Base64.NO_WRAP);
        putUnchecked(body, "contentBase64", base64);
        putUnchecked(body, "mimeType", "audio/wav");

        // 受试者同意证明
        JSONObject consentJson = new JSONObject();
        // The purpose flags are fixed: preview, live and commercial allowed, crossLanguage and
        // emotion not.
        JSONObject purposes = new JSONObject();
        try {
            purposes.put("preview", true);
            purposes.put("live", true);
            purposes.put("commercial", true);
            purposes.put("crossLanguage", false);
            purposes.put("emotion", false);
            // consentId, subjectId and identityVerificationId come from consent's primary,
            // secondary and tertiary in that order.
            consentJson.put("consentId", consent.primary);
            consentJson.put("subjectId", consent.secondary);
            consentJson.put("identityVerificationId", consent.tertiary);
            consentJson.put("consentTextVersion", "user-reference-script-v1");
            consentJson.put("purposes", purposes);
            // effectiveAt is the current time in UTC with milliseconds and a literal Z; Locale.US
            // keeps digits ASCII, and a fresh SimpleDateFormat per call avoids sharing that
            // non-thread-safe class.
            long now = System.currentTimeMillis();
            SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            consentJson.put("effectiveAt", isoFormat.format(new Date(now)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        putUnchecked(body, "consent", consentJson);

        RequestBuilder builder = new RequestBuilder(6);
        // Results in .../voice-profiles/{profileId}/reference-versions, with both ids validated
        // before use.
        builder.setUrl(profilesUrl(backendUrl, merchantId) + "/" + requireValidId(profileId, "profileId") + "/reference-versions");
        builder.addHeader("Authorization", checkToken(token));
        // A blank idempotency key throws IllegalArgumentException before any request is sent, as
        // does a bad token through checkToken.
        builder.addHeader("Idempotency-Key", requireNonEmpty(idempotencyKey, "缺少幂等键。"));
        builder.setMethod("POST", RequestBody.create(body.toString(), JSON_TYPE));

        JSONObject json = execute(builder.build(), uploadClient);
        try {
            // The parsed version is not returned; parsing only confirms the response has a
            // non-blank id, and failure becomes INVALID_RESPONSE.
            parseVersion(json);
        } catch (JSONException error) {
            throw new VoiceServiceException(0, "INVALID_RESPONSE", "音色版本响应格式不正确。");
        }
    }

    public VoiceAlias createProfile(String backendUrl, String merchantId, String token, String displayName, String idempotencyKey)
            throws VoiceServiceException {
        // The display name is trimmed, and a blank one throws IllegalArgumentException.
        JSONObject body = new JSONObject();
        putUnchecked(body, "displayName", requireNonEmpty(displayName, "音色名称不能为空。"));
        RequestBuilder builder = new RequestBuilder(6);
        builder.setUrl(profilesUrl(backendUrl, merchantId));
        builder.addHeader("Authorization", checkToken(token));
        builder.addHeader("Idempotency-Key", requireNonEmpty(idempotencyKey, "缺少幂等键。"));
        builder.setMethod("POST", RequestBody.create(body.toString(), JSON_TYPE));
        JSONObject json = execute(builder.build(), client);
        try {
            // The response root itself must be the profile object, with a non-blank id.
            return parseProfile(json);
        } catch (JSONException error) {
            throw new VoiceServiceException(0, "INVALID_RESPONSE", "音色响应格式不正确。");
        }
    }

    public ChannelSessionData listProfiles(String backendUrl, String merchantId, String token)
            throws VoiceServiceException {
        RequestBuilder builder = new RequestBuilder(6);
        builder.setUrl(profilesUrl(backendUrl, merchantId));
        builder.addHeader("Authorization", checkToken(token));
        builder.useGet();
        JSONObject json = execute(builder.build(), client);
        try {
            // The already parsed object is serialized and reparsed so the string-based parser can
            // be reused.
            return parseProfileList(json.toString());
        } catch (JSONException error) {
            throw new VoiceServiceException(0, "INVALID_RESPONSE", "音色列表响应格式不正确。");
        }
    }

    /**
     * Missing "profiles" or "versions" arrays give empty lists, but one element that is not an
     * object or lacks an id aborts the whole parse; null text becomes "" and also throws. Both
     * returned lists are unmodifiable.
     */
    public static ChannelSessionData parseProfileList(String bodyText) throws JSONException {
        JSONObject root = new JSONObject(bodyText == null ? "" : bodyText);
        ArrayList<VoiceAlias> profiles = new ArrayList<>();
        JSONArray profileArray = root.optJSONArray("profiles");
        if (profileArray != null) {
            for (int i = 0; i < profileArray.length(); i++) {
                profiles.add(parseProfile(profileArray.getJSONObject(i)));
            }
        }
        ArrayList<CloneVoice> versions = new ArrayList<>();
        JSONArray versionArray = root.optJSONArray("versions");
        if (versionArray != null) {
            for (int i = 0; i < versionArray.length(); i++) {
                versions.add(parseVersion(versionArray.getJSONObject(i)));
            }
        }
        return new ChannelSessionData(
                Collections.unmodifiableList(profiles),
                Collections.unmodifiableList(versions));
    }

    /**
     * Only id is required; every other field defaults to "".
     */
    public static VoiceAlias parseProfile(JSONObject voiceProfile) throws JSONException {
        return new VoiceAlias(
                requireString(voiceProfile, "id"),
                voiceProfile.optString("displayName", ""),
                voiceProfile.optString("providerId", ""),
                voiceProfile.optString("status", ""),
                voiceProfile.optString("createdAt", ""));
    }

    /**
     * version and cacheGeneration default to 0, and a missing catalogOrder becomes
     * Integer.MAX_VALUE.
     */
    public static CloneVoice parseVersion(JSONObject voiceProfileVersion)
            throws JSONException {
        return new CloneVoice(
                requireString(voiceProfileVersion, "id"),
                voiceProfileVersion.optString("voiceProfileId", ""),
                voiceProfileVersion.optString("sourceType", ""),
                voiceProfileVersion.optInt("version", 0),
                voiceProfileVersion.optString("consentStatus", ""),
                voiceProfileVersion.optInt("cacheGeneration", 0),
                voiceProfileVersion.optString("createdAt", ""),
                voiceProfileVersion.optString("category", ""),
                voiceProfileVersion.optInt(
                        "catalogOrder",
                        Integer.MAX_VALUE));
    }

    /**
     * Requires an audio object with a nested authorization object and a non-blank
     * voiceProfileVersionId at the root, which is validated but not kept in the result.
     */
    public static ServerAddress parseAudioAuthorization(JSONObject body) throws JSONException {
        JSONObject audio = body.optJSONObject("audio");
        if (audio == null) {
            throw new JSONException("audio is required");
        }
        JSONObject authorization = audio.optJSONObject("authorization");
        if (authorization == null) {
            throw new JSONException("authorization is required");
        }
        requireString(body, "voiceProfileVersionId");
        return new ServerAddress(
                requireString(audio, "downloadPath"),
                requireString(authorization, "token"),
                requireString(authorization, "deviceSessionId"),
                false);
    }

    /**
     * optString also turns non-string values into text, so a numeric id 42 yields "42"; blank or
     * missing values throw naming the key.
     */
    public static String requireString(JSONObject object, String key) throws JSONException {
        String value = object.optString(key, "").trim();
        if (value.isEmpty()) {
            throw new JSONException(key.concat(" is required"));
        }
        return value;
    }

    public void deleteProfile(String backendUrl, String merchantId, String profileId, String token)
            throws VoiceServiceException {
        RequestBuilder builder = new RequestBuilder(6);
        builder.setUrl(profilesUrl(backendUrl, merchantId) + "/" + requireValidId(profileId, "profileId"));
        builder.addHeader("Authorization", checkToken(token));
        // DELETE is sent with a zero-length body.
        builder.setMethod("DELETE", RequestBody.create(new byte[0]));
        Request request = builder.build();
        // The response handling follows execute, except that reason is always "" and a
        // VOICE_IN_USE code gets its own exception.
        try (Response response = client.newCall(request).execute()) {
            ResponseBody body = response.body();
            String responseText = body != null ? body.string() : "";
            JSONObject json;
            try {
                json = responseText.isEmpty() ? new JSONObject() : new JSONObject(responseText);
            } catch (JSONException error) {
                throw new VoiceServiceException(errorSummary(responseText, response.code()), response.code());
            }
            if (!response.isSuccessful()) {
                JSONObject error = json.optJSONObject("error");
                String code = error == null
                        ? json.optString("code", "VOICE_REQUEST_FAILED")
                        : error.optString("code", "VOICE_REQUEST_FAILED");
                String message = error == null
                        ? json.optString("message", "音色请求失败，请稍后重试。")
                        : error.optString("message", "音色请求失败，请稍后重试。");
                JSONObject details = error == null ? json.optJSONObject("details") : error.optJSONObject("details");
                // 音色仍被使用时，附带占用它的角色和槽位标题
                if ("VOICE_IN_USE".equals(code)) {
                    // Role names are trimmed and blank ones dropped, so [" host ", ""] becomes
                    // ["host"]; missing details or a missing array give an empty list.
                    JSONArray roleArray = details == null ? null : details.optJSONArray("roles");
                    List<String> roles;
                    if (roleArray == null) {
                        roles = Collections.emptyList();
                    } else {
                        ArrayList<String> values = new ArrayList<>();
                        for (int index = 0; index < roleArray.length(); index++) {
                            String role = roleArray.optString(index, "").trim();
                            if (!role.isEmpty()) {
                                values.add(role);
                            }
                        }
                        roles = Collections.unmodifiableList(values);
                    }
                    JSONArray slotArray = details == null ? null : details.optJSONArray("slots");
                    List<String> slotTitles;
                    if (slotArray == null) {
                        slotTitles = Collections.emptyList();
                    } else {
                        ArrayList<String> values = new ArrayList<>();
                        for (int index = 0; index < slotArray.length(); index++) {
                            // Entries that are not objects, or whose title is blank, are skipped.
                            JSONObject slot = slotArray.optJSONObject(index);
                            String title = slot == null ? "" : slot.optString("title", "").trim();
                            if (!title.isEmpty()) {
                                values.add(title);
                            }
                        }
                        slotTitles = values;
                    }
                    // Thrown with the cleaned role names and slot titles, so the caller can show
                    // what still uses the voice.
                    throw new ListedApiResponse(
                            response.code(), code, message, errorSummary(responseText, response.code()),
                            roles, slotTitles);
                }
                // Every other error code takes the generic path, with an empty reason.
                throw new VoiceServiceException(response.code(), code, "", message, errorSummary(responseText, response.code()));
            }
            json.optString("voiceProfileId", profileId == null ? "" : profileId.trim());
            json.optString("displayName", "");
            json.optString("state", "");
            json.optBoolean("purgedNow", false);
        } catch (IOException error) {
            // As in execute, a transport or body read failure becomes NETWORK_ERROR with status 0.
            throw new VoiceServiceException(0, "NETWORK_ERROR", "无法连接音色服务，请检查网络和本地服务。");
        }
    }
}
