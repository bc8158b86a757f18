/*
 * Backend stand-in. The app's real backend (accounts, merchants, slots, voices, live sessions,
 * speech synthesis, distributor admin) can't be had here, so this small server does its work on
 * this machine: it keeps its state in memory and answers each REST call and the /ws session from
 * that state. OkHttp's MockWebServer serves the HTTP and WebSocket traffic.
 *
 * Sign-in is a plain stand-in (phone + password, bearer tokens). Access, live-duration balance,
 * activation codes and trials are a licence and billing check and stay in force: every account
 * starts unpaid (no access, no balance, no signup trial), an activation code is always refused,
 * and only the test-only endpoint POST test-only/grant may grant access or distributor quota.
 * Speech is a short generated WAV whose length follows the text; a generated script is built from
 * the slot's own product fields; live comments are those a test or the README example posts
 * (POST test-only/comment); a room link resolves to a room named from the link. Goods links are read
 * at once, and time out while a test has taken the link reader down (POST test-only/link-reader).
 * The update checks answer from the app releases a test has published (POST test-only/release).
 * Exit reports the app uploads are held and read back by GET test-only/exit-reports.
 *
 * Start: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stub.BackendStub [-Dstub.port=PORT]
 * (by default on the port of the app's built-in backend URL, builtin_backend_url)
 */
package stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BackendStub extends Dispatcher {
    static final Pattern PHONE = Pattern.compile("^1\\d{10}$");
    static final long DAY = 86400L;

    final MockWebServer server = new MockWebServer();
    /**
     * Shared by every stand-in in the JVM, so that one started later at the same address never hands out an id
     * again (as the real backend would not): the app keeps process-wide state keyed by address and ids.
     */
    static final AtomicLong ids = new AtomicLong(1000);
    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, Account> tokens = new LinkedHashMap<>();
    final Map<String, String> idempotent = new LinkedHashMap<>();
    final Map<String, Merchant> merchants = new LinkedHashMap<>();
    final Map<String, Session> sessions = new LinkedHashMap<>();
    final Map<String, byte[]> audio = new LinkedHashMap<>();
    final Map<String, String> audioTokens = new LinkedHashMap<>();
    final Map<String, Distributor> distributors = new LinkedHashMap<>();
    final Map<String, JSONObject> codes = new LinkedHashMap<>();
    final Map<String, JSONObject> imports = new LinkedHashMap<>();
    boolean linkReaderDown;
    final Map<String, byte[]> qrImages = new LinkedHashMap<>();
    final List<JSONObject> exitReports = new ArrayList<>();
    /** The app's published releases (test-only/release); the update checks answer from them. */
    final List<JSONObject> releases = new ArrayList<>();

    static final class Account {
        String id, username, password, deviceId;
        Merchant merchant;
        Distributor distributor;
        boolean deregistered, suspended;
        long createdAt = now();
    }

    static final class Merchant {
        String id, name;
        Account owner;
        long accessExpiresAt;
        long availableSeconds;
        String distributorId;
        boolean ignoreOwnAccount = true;
        JSONObject interactionSettings = new JSONObject();
        final Map<String, JSONArray> ignored = new LinkedHashMap<>();
        final Map<String, JSONObject> viewers = new LinkedHashMap<>();
        final List<JSONObject> profiles = new ArrayList<>();
        final List<JSONObject> versions = new ArrayList<>();
        final Map<String, SlotRoutes.Slot> slots = new LinkedHashMap<>();
        JSONObject aiGeneration;
        String aiGenerationSlotId = "";
    }

    static final class Distributor {
        String id, name;
        long seats, liveSeconds;
        final List<Merchant> customers = new ArrayList<>();
    }

    final class Session {
        String id, runId, merchantId, status = "created", title = "";
        long sessionEpoch = 1, subscriberEpoch = 1, startedAt, endedAt, billedSeconds, interactions;
        boolean outputPaused;
        JSONObject settlement;
        LiveSocket socket;
        final List<JSONObject> segments = new ArrayList<>();
        final JSONArray controlsApplied = new JSONArray();
        /** The playback diagnostics packs the app sent for this session. */
        final JSONArray diagnostics = new JSONArray();
        /** The platform capture state the app last reported (platform_status). */
        String platformState = "";
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stub.port", settingPort());
        BackendStub stub = new BackendStub();
        stub.start(port);
        System.out.println("Backend stand-in listening at " + stub.baseUrl());
        try {
            Thread.currentThread().join();
        } catch (InterruptedException e) {
            stub.stop();
        }
    }

    /** The port of the app's built-in backend URL, read from its resource file (run from the project directory). */
    static int settingPort() throws IOException {
        Matcher url = Pattern.compile("name=\"builtin_backend_url\"[^>]*>([^<]*)<")
                .matcher(Files.readString(Path.of("src/main/res/values/strings.xml")));
        if (!url.find()) throw new IOException("builtin_backend_url not set");
        return HttpUrl.get(url.group(1).trim()).port();
    }

    public void start(int port) throws IOException {
        server.setDispatcher(this);
        server.start(InetAddress.getByName("127.0.0.1"), port);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getPort();
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    static String iso(long seconds) {
        return Instant.ofEpochSecond(seconds).toString();
    }

    String newId(String prefix) {
        return prefix + "-" + ids.incrementAndGet();
    }

    // ---- responses -------------------------------------------------------------------------

    static MockResponse json(int status, Object body) {
        return new MockResponse().setResponseCode(status)
                .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString());
    }

    static MockResponse ok(JSONObject body) {
        return json(200, body);
    }

    static MockResponse error(int status, String code, String message) {
        return error(status, code, message, null, null);
    }

    static MockResponse error(int status, String code, String message, String reason, JSONObject details) {
        JSONObject error = new JSONObject();
        put(error, "code", code);
        put(error, "message", message);
        put(error, "statusCode", status);
        if (reason != null) put(error, "reason", reason);
        if (details != null) put(error, "details", details);
        return json(status, put(new JSONObject(), "error", error));
    }

    static JSONObject put(JSONObject json, String key, Object value) {
        try {
            return json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static JSONObject copy(JSONObject json) {
        try {
            return new JSONObject(json.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static JSONObject obj(Object... pairs) {
        JSONObject json = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) put(json, (String) pairs[i], pairs[i + 1] == null ? JSONObject.NULL : pairs[i + 1]);
        return json;
    }

    static JSONObject body(RecordedRequest request) {
        String text = request.getBody().clone().readUtf8();
        try {
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    /** Speech stand-in: a 16 kHz mono WAV of a quiet tone, 120 ms a character of text. */
    static byte[] speech(String text) {
        int samples = 16000 * 120 * Math.max(1, text.codePointCount(0, text.length())) / 1000;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(16000).putInt(32000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) wav.putShort((short) (Math.sin(i * 2 * Math.PI * 440 / 16000) * 2000));
        return wav.array();
    }

    static String sha256(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stores a synthesized utterance and returns its download path and per-audio token. */
    synchronized JSONObject storeSpeech(String text, String deviceSessionId) {
        String id = newId("audio");
        byte[] wav = speech(text);
        audio.put(id, wav);
        String token = UUID.randomUUID().toString();
        audioTokens.put(id, token + "|" + (deviceSessionId == null ? "" : deviceSessionId));
        return obj("path", "api/audio/" + id + ".wav", "token", token, "deviceSessionId", deviceSessionId,
                "durationMs", (wav.length - 44) / 32, "checksum", sha256(wav));
    }

    // ---- auth ------------------------------------------------------------------------------

    Account bearer(RecordedRequest request) {
        String header = request.getHeader("Authorization");
        if (header == null || !header.startsWith("Bearer ")) return null;
        Account account = tokens.get(header.substring(7).trim());
        return account == null || account.deregistered ? null : account;
    }

    synchronized JSONObject issueToken(Account account) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, account);
        return obj("token", token, "expiresAt", iso(now() + 30 * DAY));
    }

    static String deviceId(JSONObject body) {
        JSONObject client = body.optJSONObject("client");
        return client == null ? "" : client.optString("deviceId", "");
    }

    Merchant merchantFor(Account account, String merchantId) {
        if (account == null) return null;
        if (account.merchant != null && account.merchant.id.equals(merchantId)) return account.merchant;
        if (account.distributor != null) {
            for (Merchant customer : account.distributor.customers) if (customer.id.equals(merchantId)) return customer;
        }
        return null;
    }

    Account newAccount(String username, String password, String name) {
        Account account = new Account();
        account.id = newId("u");
        account.username = username;
        account.password = password;
        Merchant merchant = new Merchant();
        merchant.id = newId("m");
        merchant.name = name;
        merchant.owner = account;
        account.merchant = merchant;
        accounts.put(username, account);
        merchants.put(merchant.id, merchant);
        return account;
    }

    static String masked(String phone) {
        return phone.length() == 11 ? phone.substring(0, 3) + "****" + phone.substring(7) : phone;
    }

    // ---- routing ---------------------------------------------------------------------------

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath().replaceFirst("^/", "");
        String method = request.getMethod();
        try {
            if (path.equals("ws")) return LiveSocket.upgrade(this, request);
            MockResponse open = openRoutes(method, path, url, request);
            if (open != null) return open;
            Account account = bearer(request);
            if (account == null) return error(401, "TOKEN_INVALID", "登录已失效，请重新登录。");
            if (account.suspended) return error(403, "MERCHANT_SUSPENDED", "账号已停用。");
            if (path.startsWith("api/distributor/")) return DistributorRoutes.route(this, account, method, path, url, request);
            Matcher m = Pattern.compile("^api/merchants/([A-Za-z0-9._-]+)/(.*)$").matcher(path);
            if (m.matches()) {
                Merchant merchant = merchantFor(account, m.group(1));
                if (merchant == null) return error(403, "MERCHANT_FORBIDDEN", "无权访问该商户。");
                return MerchantRoutes.route(this, account, merchant, method, m.group(2), url, request);
            }
            if (path.startsWith("api/sessions")) return SessionRoutes.route(this, account, method, path, request);
            return accountRoutes(account, method, path, request);
        } catch (RuntimeException e) {
            return error(500, "STUB_ERROR", String.valueOf(e));
        }
    }

    MockResponse openRoutes(String method, String path, HttpUrl url, RecordedRequest request) {
        JSONObject body = body(request);
        switch (method + " " + path) {
            case "GET health":
                return ok(obj("status", "ok", "ready", true, "profile", "commercial-mock",
                        "readiness", obj("tts", "ready", "douyin", "ready")));
            case "GET api/app-config":
                return ok(obj("legal", obj("termsVersion", "2026-01", "privacyVersion", "2026-01"),
                        "contact", obj("wechatId", "ailive-service", "qrImageUrl", "/api/app-config/contact-qr.png"),
                        "signupTrial", null,
                        "linkImport", obj("enabled", true, "maxLinks", 6, "store", true, "useReady", true),
                        "interactionSettings", obj("enabled", true),
                        "aiScript", obj("enabled", true, "free", false),
                        "welcomePrompts", obj("enabled", true, "maxChars", 30, "defaultText", "欢迎来到直播间")));
            case "GET api/app-config/contact-qr.png":
                return new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(Placeholder.png(0xFF2E7D32)));
            case "POST api/auth/register":
                return register(body);
            case "POST api/auth/login":
                return login(body);
            case "POST api/auth/device-resume": {
                String device = deviceId(body);
                for (Account account : accounts.values()) {
                    if (!device.isEmpty() && device.equals(account.deviceId) && !account.deregistered) return ok(issueToken(account));
                }
                return error(401, "DEVICE_RESUME_UNAVAILABLE", "请重新登录。");
            }
            case "POST api/android-update/v1/manifest/check":
                return updateCheck(body);
            case "POST api/client/exit-reports": {
                JSONArray reports = body == null ? new JSONArray() : body.optJSONArray("reports");
                for (int i = 0; reports != null && i < reports.length(); i++) exitReports.add(reports.optJSONObject(i));
                return ok(obj("accepted", reports == null ? 0 : reports.length(), "duplicates", 0));
            }
            case "POST api/qr-relay": {
                if (bearer(request) == null) return error(401, "TOKEN_INVALID", "登录已失效，请重新登录。");
                if (body == null || body.optString("imageBase64").isEmpty()) return error(400, "QR_IMAGE_REQUIRED", "缺少二维码图片。");
                String token = body.optString("resumeToken", "");
                if (token.length() < 8) token = UUID.randomUUID().toString().replace("-", "");
                qrImages.put(token, Base64.getDecoder().decode(body.optString("imageBase64")));
                return ok(obj("url", "/qr/" + token, "token", token, "expiresAt", iso(now() + 600)));
            }
            case "POST test-only/grant":
                return TestOnly.grant(this, body);
            case "POST test-only/comment":
                return TestOnly.comment(this, body);
            case "POST test-only/frame":
                return TestOnly.frame(this, body);
            case "POST test-only/link-reader":
                return TestOnly.linkReader(this, body);
            case "POST test-only/release":
                return TestOnly.release(this, body);
            case "POST test-only/playback-diagnostics":
                return TestOnly.diagnostics(this, body);
            case "GET test-only/exit-reports":
                return ok(obj("reports", new JSONArray(exitReports)));
            default:
        }
        if (method.equals("GET") && path.startsWith("legal/")) {
            String title = path.endsWith("privacy") ? "隐私政策" : "用户协议";
            return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
                    .setBody("<html><body><h1>" + title + "</h1><p>版本 2026-01</p></body></html>");
        }
        if (method.equals("GET") && path.startsWith("qr/") && qrImages.containsKey(path.substring(3))) {
            return new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(qrImages.get(path.substring(3))));
        }
        if (method.equals("GET") && path.startsWith("api/audio/")) {
            String id = path.substring("api/audio/".length()).replace(".wav", "");
            String expected = audioTokens.get(id);
            if (expected == null) return error(404, "AUDIO_NOT_FOUND", "音频不存在。");
            String given = request.getHeader("x-audio-authorization") + "|" + request.getHeader("x-device-session-id");
            if (!expected.equals(given)) return error(403, "AUDIO_AUTHORIZATION_INVALID", "音频授权无效。");
            return new MockResponse().setHeader("Content-Type", "audio/wav").setBody(new Buffer().write(audio.get(id)));
        }
        return null;
    }

    /** The client's currentVersionCode against the newest release; any newer mandatory release makes the update mandatory. */
    MockResponse updateCheck(JSONObject body) {
        int current = body == null ? 0 : body.optInt("currentVersionCode");
        JSONObject newest = null;
        boolean mandatory = false;
        for (JSONObject release : releases) {
            if (newest == null || release.optInt("versionCode") > newest.optInt("versionCode")) newest = release;
            mandatory |= release.optInt("versionCode") > current && release.optBoolean("mandatory");
        }
        if (newest == null || newest.optInt("versionCode") == current) return ok(obj("decision", "no_update"));
        if (newest.optInt("versionCode") < current) return ok(obj("decision", "client_ahead"));
        return ok(obj("decision", mandatory ? "mandatory_update" : "optional_update",
                "release", obj("versionCode", newest.optInt("versionCode"), "versionName", newest.optString("versionName"),
                        "releaseNotes", newest.optString("releaseNotes")),
                "download", obj("url", newest.optString("downloadUrl"))));
    }

    MockResponse register(JSONObject body) {
        if (body == null) return error(400, "INVALID_REQUEST", "请求格式不正确。");
        String username = body.optString("username", "").trim();
        String password = body.optString("password", "");
        if (!body.optBoolean("agreementAccepted", false)) return error(400, "AGREEMENT_REQUIRED", "请先同意用户协议和隐私政策。");
        if (!"2026-01".equals(body.optString("termsVersion")) || !"2026-01".equals(body.optString("privacyVersion"))) {
            return error(400, "AGREEMENT_OUTDATED", "协议已更新，请重新阅读。");
        }
        if (!PHONE.matcher(username).matches()) return error(400, "INVALID_PHONE", "请输入正确的手机号。");
        if (password.length() < 6) return error(400, "PASSWORD_TOO_SHORT", "密码至少 6 位。");
        Account existing = accounts.get(username);
        if (existing != null && !existing.deregistered) return error(409, "USERNAME_ALREADY_EXISTS", "该手机号已注册。");
        Account account = newAccount(username, password, "商户" + username.substring(7));
        account.deviceId = deviceId(body);
        return ok(issueToken(account));
    }

    MockResponse login(JSONObject body) {
        if (body == null) return error(400, "INVALID_REQUEST", "请求格式不正确。");
        Account account = accounts.get(body.optString("username", "").trim());
        if (account == null || !account.password.equals(body.optString("password", ""))) {
            return error(401, "INVALID_CREDENTIALS", "账号或密码错误。");
        }
        if (account.deregistered) return error(409, "ACCOUNT_DEREGISTERED", "该账号已注销。");
        if (account.suspended) return error(403, "MERCHANT_SUSPENDED", "账号已停用。");
        account.deviceId = deviceId(body);
        return ok(issueToken(account));
    }

    MockResponse accountRoutes(Account account, String method, String path, RecordedRequest request) {
        JSONObject body = body(request);
        switch (method + " " + path) {
            case "GET api/me": {
                JSONArray list = new JSONArray();
                if (account.merchant != null) {
                    list.put(obj("id", account.merchant.id, "name", account.merchant.name, "merchantRole", "owner",
                            "permissionKeys", new JSONArray().put("merchant.manage")));
                }
                Distributor d = account.distributor;
                return ok(obj("actor", obj("id", account.id, "username", account.username, "tenantRole", "merchant_owner",
                                "expiresAt", account.merchant == null || account.merchant.accessExpiresAt == 0 ? null : iso(account.merchant.accessExpiresAt)),
                        "merchants", list,
                        "distributorAdmin", d == null ? null : obj("distributorId", d.id, "distributorName", d.name, "username", account.username)));
            }
            case "POST api/auth/logout":
                tokens.values().removeIf(a -> a == account);
                account.deviceId = null;
                return ok(new JSONObject());
            case "POST api/auth/rotate": {
                String key = request.getHeader("Idempotency-Key");
                if (key != null && idempotent.containsKey("rotate:" + key)) return json(200, idempotent.get("rotate:" + key));
                JSONObject issued = issueToken(account);
                tokens.entrySet().removeIf(e -> e.getValue() == account && !e.getKey().equals(issued.optString("token")));
                if (key != null) idempotent.put("rotate:" + key, issued.toString());
                return ok(issued);
            }
            case "POST api/me/security/password": {
                if (body == null || !account.password.equals(body.optString("currentPassword"))) {
                    return error(400, "CURRENT_PASSWORD_INVALID", "当前密码不正确。");
                }
                String next = body.optString("newPassword", "");
                if (next.equals(account.password)) return error(400, "PASSWORD_SAME_VALUE", "新密码不能与当前密码相同。");
                account.password = next;
                return ok(new JSONObject());
            }
            case "POST api/me/deregistration": {
                if (body == null || !account.password.equals(body.optString("password"))) {
                    return error(400, "INVALID_PASSWORD", "密码不正确。");
                }
                account.deregistered = true;
                tokens.values().removeIf(a -> a == account);
                return ok(obj("message", "账号已注销。", "voicePurgeState", "scheduled"));
            }
            default:
                return error(404, "NOT_FOUND", "接口不存在：" + method + " " + path);
        }
    }
}
