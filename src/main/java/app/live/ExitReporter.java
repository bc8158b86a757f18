/*
 * Collects records of how the app's earlier processes ended, queues them on disk and uploads them
 * in batches to the backend. collectExitReports merges the platform's exit reasons with the crash
 * record written by recordCrash and with saved runtime samples. It drops reports whose
 * pid:timestamp key is already queued or uploaded, and after sorting keeps the last 50 in the
 * incident queue. uploadPending sends up to 10 reports that either carry no owner or belong to the
 * current device fingerprint, records their keys in shared preferences, and removes them from the
 * queue. scheduleFlush and retryUpload drive uploads on one background scheduler, with exponential
 * backoff after errors.
 */
package app.live;

import okhttp3.Request;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.Response;
import okhttp3.OkHttpClient;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;

import com.obtaza.ailive.AiLiveApplication;

import app.livecollector.EntryComparator;
import ui.accessibility.ActivityManagerCompat;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ExitReporter {
  /**
   * Caps both the characters gathered while walking a stack trace and the UTF-8 bytes stored for
   * it.
   */
  private static final long WORK_KEEP_BYTES = 8192;
  /**
   * A crash is tied to an exit only when their timestamps are at most 10 000 ms apart.
   */
  private static final long CRASH_MAX_AGE = 10_000L;
  private static final String APP_VERSION = "3.23.0";
  private static final int APP_VERSION_CODE = 111;
  /**
   * Preferences file whose string set under KEY holds the keys of reports the backend has
   * acknowledged.
   */
  private static final String PREFS = "process_exit_reported";
  private static final String KEY = "ids";
  private static final String QUEUE_ID = "queue";
  /**
   * One thread, so scheduled flushes never run at the same time.
   */
  public static final ScheduledExecutorService executor =
      Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory(9));
  public static ExitReporter instance;

  public final Context context;
  /**
   * At most one pending flush; scheduleFlush cancels the previous one.
   */
  public ScheduledFuture<?> flushTask;
  /**
   * Built lazily on the first upload, then reused.
   */
  public OkHttpClient client;
  /**
   * Counts consecutive upload failures to size the backoff delay.
   */
  public int failureCount;

  public ExitReporter(AiLiveApplication app) {
    context = app.getApplicationContext();
  }

  /**
   * A field missing from the source leaves the key absent in the target, because org.json's put
   * with a null value removes the key.
   */
  public static void copyVersion(JSONObject source, JSONObject target) throws JSONException {
    target.put("appVersionName", source.opt("appVersionName"))
        .put("appVersionCode", source.opt("appVersionCode"));
  }

  /**
   * Builds a key such as "1234:1700000000000"; missing fields read as 0.
   */
  public static String reportKey(JSONObject report) {
    return report.optInt("pid") + ":" + report.optLong("exitTimestamp");
  }

  /**
   * Returns the hex SHA-256 of the backend base URL, a newline and the merchant id. It returns ""
   * when no merchant is set or when any step throws.
   */
  public static String deviceFingerprint(Context context) {
    try {
      String merchant = (String) new CommercialCredentialStore(context).getMerchant().method;
      if (merchant.isEmpty()) return "";
      String base = LiveHelpers.defaultBackendUrl(context);
      if (base.isEmpty()) base = new RuntimeStore(context).readBackendConfig().text;
      byte[] hash =
          MessageDigest.getInstance("SHA-256")
              .digest((base + "\n" + merchant).getBytes(StandardCharsets.UTF_8));
      StringBuilder digest = new StringBuilder();
      for (byte value : hash) digest.append(String.format(Locale.ROOT, "%02x", value & 0xff));
      return digest.toString();
    } catch (Throwable ignored) {
      return "";
    }
  }

  /**
   * Keeps samples whose "at" lies within the 1 200 000 ms before exitAt, inclusive. For example,
   * exitAt 2 000 000 keeps values from 800 000 to 2 000 000. Non-object entries are skipped.
   */
  public static JSONArray recentSamples(JSONArray source, long exitAt) {
    JSONArray result = new JSONArray();
    if (source == null) return result;
    for (int i = 0; i < source.length(); i++) {
      JSONObject item = source.optJSONObject(i);
      if (item == null || item.optLong("at") > exitAt || item.optLong("at") < exitAt - 1_200_000L)
        continue;
      result.put(item);
    }
    return result;
  }

  /**
   * Moves the four environment fields out of the device info into env, together with the matching
   * process start. The version fields stay null until copyVersion fills them.
   */
  public final JSONObject buildReport(int pid, long timestamp, String reason) throws JSONException {
    JSONObject device =
        ViewUtils.collectDeviceInfo(context);
    JSONObject env =
        new JSONObject()
            .put("batteryOptimizationIgnored", device.opt("batteryOptimizationIgnored"))
            .put("backgroundRestricted", device.opt("backgroundRestricted"))
            .put("autoStart", device.opt("autoStart"))
            .put("batteryGateOverride", device.opt("batteryGateOverride"));
    JSONArray starts =
        ViewUtils.readIncidentJson(context, "process-starts").optJSONArray("starts");
    JSONObject processStart = null;
    if (starts != null) {
      // Scans from the end so that, if a pid was reused, the most recent start entry is chosen.
      for (int i = starts.length() - 1; i >= 0; i--) {
        JSONObject candidate = starts.optJSONObject(i);
        if (candidate != null && candidate.optInt("pid") == pid) {
          processStart = candidate;
          break;
        }
      }
    }
    env.put("processStart", processStart == null ? JSONObject.NULL : processStart);
    device.remove("batteryOptimizationIgnored");
    device.remove("backgroundRestricted");
    device.remove("autoStart");
    device.remove("batteryGateOverride");
    device.remove("appVersionName");
    device.remove("appVersionCode");
    return new JSONObject()
        .put("pid", pid)
        .put("exitTimestamp", timestamp)
        .put("reason", reason)
        .put("processName", context.getPackageName())
        .put("appVersionName", JSONObject.NULL)
        .put("appVersionCode", JSONObject.NULL)
        .put("device", device)
        .put("env", env)
        .put("samples", new JSONArray())
        .put("crash", JSONObject.NULL)
        .put("reportedAt", System.currentTimeMillis());
  }

  public final void collectExitReports() throws JSONException {
    ActivityManager manager = context.getSystemService(ActivityManager.class);
    if (manager == null) return;
    List<ApplicationExitInfo> exits = ActivityManagerCompat.getProcessExitReasons(manager);
    List<JSONObject> found = new ArrayList<>();
    JSONObject sample =
        ViewUtils.readIncidentJson(context, "samples");
    JSONObject crash =
        ViewUtils.readIncidentJson(context, "crash");
    String currentDeviceHash =
        deviceFingerprint(context);
    boolean attachedCrash = false;
    for (ApplicationExitInfo exit : exits) {
      // Only exits of this package's main process name are reported.
      if (!context.getPackageName().equals(exit.getProcessName())) continue;
      JSONObject report = buildReport(exit.getPid(), exit.getTimestamp(), String.valueOf(exit.getReason()));
      report.put("subReason", JSONObject.NULL)
          .put("status", exit.getStatus())
          .put("importance", exit.getImportance())
          .put("pssKb", exit.getPss())
          .put("rssKb", exit.getRss())
          .put("description", exit.getDescription() == null ? JSONObject.NULL : exit.getDescription()
              .codePointCount(0, exit.getDescription().length()) > 512
                  ? exit.getDescription().substring(0, exit.getDescription().offsetByCodePoints(0, 512))
                  : exit.getDescription())
          .put("processName", exit.getProcessName());
      // The owner defaults to the current fingerprint. It takes the sample's owner when samples
      // attach, and the crash's owner wins when a crash attaches as well.
      String owner = currentDeviceHash;
      if (sample.optInt("pid") == exit.getPid()) {
        JSONArray included = recentSamples(sample.optJSONArray("samples"), exit.getTimestamp());
        report.put("samples", included);
        if (included.length() > 0) {
          owner = sample.optString("owner");
          copyVersion(sample, report);
        }
      }
      // The crash must match the pid and lie within CRASH_MAX_AGE on either side of the exit time.
      if (crash.optInt("pid") == exit.getPid()
          && Math.abs(crash.optLong("at") - exit.getTimestamp()) <= CRASH_MAX_AGE) {
        report.put("crash", new JSONObject().put("at", crash.optLong("at"))
            .put("stack", crash.optString("stack")));
        attachedCrash = true;
        owner = crash.optString("owner");
        copyVersion(crash, report);
      }
      found.add(new JSONObject().put("owner", owner).put("report", report));
    }
    // A crash that no exit matched is still reported on its own, with reason "uncaught_exception".
    if (!attachedCrash && crash.has("at")) {
      JSONObject report = buildReport(crash.optInt("pid"), crash.optLong("at"), "uncaught_exception");
      report.put("crash", new JSONObject().put("at", crash.optLong("at"))
          .put("stack", crash.optString("stack")));
      if (sample.optInt("pid") == crash.optInt("pid")) {
        report.put("samples", recentSamples(sample.optJSONArray("samples"), crash.optLong("at")));
      }
      copyVersion(crash, report);
      found.add(new JSONObject().put("owner", crash.optString("owner")).put("report", report));
    }

    JSONObject queue =
        ViewUtils.readIncidentJson(context, QUEUE_ID);
    JSONArray queued = queue.optJSONArray("items");
    if (queued == null) queued = new JSONArray();
    SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    // Copied because the set returned by getStringSet must not be modified. Queued keys are added
    // so that new reports are deduplicated against both queued and uploaded ones.
    Set<String> uploaded = new HashSet<>(preferences.getStringSet(KEY, new HashSet<>()));
    List<JSONObject> combined = new ArrayList<>();
    for (int i = 0; i < queued.length(); i++) {
      JSONObject item = queued.getJSONObject(i);
      combined.add(item);
      uploaded.add(reportKey(item.getJSONObject("report")));
    }
    for (JSONObject item : found) {
      // add returns false for a known key, so duplicates among new reports and against the queue
      // are also dropped.
      if (uploaded.add(reportKey(item.getJSONObject("report")))) combined.add(item);
    }
    combined.sort(new EntryComparator(1));
    JSONArray maxQueue = new JSONArray();
    // Keeps only the last 50; for example, 57 combined items keep indices 7 to 56.
    for (int i = Math.max(0, combined.size() - 50); i < combined.size(); i++) maxQueue.put(combined.get(i));
    // The crash record is cleared only after the queue is saved, so a failed save leaves the crash
    // to be collected again.
    if (ViewUtils.saveIncidentJson(context, QUEUE_ID, new JSONObject().put("items", maxQueue)) && crash.has("at")) {
      ViewUtils.saveIncidentJson(context, "crash", new JSONObject());
    }
  }

  public final void recordCrash(Throwable throwable) throws JSONException {
    StringBuilder stack = new StringBuilder();
    Throwable current = throwable;
    Set<Throwable> seen = new HashSet<>();
    // The seen set stops cause cycles, and gathering stops once the text reaches WORK_KEEP_BYTES
    // characters.
    while (current != null && seen.add(current) && stack.length() < WORK_KEEP_BYTES) {
      stack.append(current.getClass().getName()).append('\n');
      for (StackTraceElement element : current.getStackTrace()) {
        stack.append("\tat ").append(element.toString()).append('\n');
        if (stack.length() >= WORK_KEEP_BYTES) break;
      }
      current = current.getCause();
      if (current != null) stack.append("Caused by: ");
    }
    JSONObject entry =
        new JSONObject()
            .put("at", System.currentTimeMillis())
            .put("pid", android.os.Process.myPid())
            .put("owner", deviceFingerprint(context))
            .put("appVersionName", APP_VERSION)
            .put("appVersionCode", APP_VERSION_CODE);
    // Keep whole code points while the UTF-8 size stays within the limit.
    String trace = stack.toString();
    StringBuilder clipped = new StringBuilder();
    int byteCount = 0;
    for (int i = 0; i < trace.length(); ) {
      int codePoint = trace.codePointAt(i);
      // Counts UTF-8 bytes per code point; for example, U+20AC (8364) counts as 3 bytes.
      byteCount += codePoint <= 127 ? 1 : codePoint <= 2047 ? 2 : codePoint <= 65535 ? 3 : 4;
      if (byteCount > WORK_KEEP_BYTES) break;
      clipped.appendCodePoint(codePoint);
      i += Character.charCount(codePoint);
    }
    ViewUtils.saveIncidentJson(
        context,
        "crash",
        entry.put("stack", clipped.toString()));
  }

  public final void scheduleFlush(long delay) {
    // cancel(false) lets a flush that is already running finish.
    if (flushTask != null) flushTask.cancel(false);
    flushTask = executor.schedule(new WorkerTask(this, 2), delay, TimeUnit.MILLISECONDS);
  }

  public final boolean uploadPending() throws IOException, JSONException {
    CommercialCredentialStore auth = new CommercialCredentialStore(context);
    String token = auth.getToken();
    String accountId = (String) auth.getMerchant().method;
    // With no login, or with a logout still pending, the method retries in 60 s and returns false,
    // so retryUpload adds no flush of its own.
    if (token.isEmpty() || accountId.isEmpty() || !auth.getPendingLogoutToken().isEmpty()) {
      scheduleFlush(60_000L);
      return false;
    }
    String currentDeviceHash =
        deviceFingerprint(context);
    JSONArray queued = ViewUtils.readIncidentJson(context, QUEUE_ID).optJSONArray("items");
    if (queued == null || queued.length() == 0) return false;
    JSONArray batch = new JSONArray();
    Set<String> batchKeys = new HashSet<>();
    for (int i = 0; i < queued.length() && batch.length() < 10; i++) {
      JSONObject item = queued.getJSONObject(i);
      // Items with an empty owner are sent from any device; the others only when the owner matches
      // this device's fingerprint.
      if (!item.optString("owner").isEmpty() && !currentDeviceHash.equals(item.optString("owner"))) {
        continue;
      }
      JSONObject report = item.getJSONObject("report");
      batch.put(report);
      batchKeys.add(reportKey(report));
    }
    // Nothing eligible to send, for example when every queued item belongs to another fingerprint.
    if (batch.length() == 0) return false;

    RequestBuilder builder = new RequestBuilder(6);
    String base = LiveHelpers.defaultBackendUrl(context);
    builder.setUrl(LiveHelpers.resolveBackendUrl(
        base.isEmpty() ? new RuntimeStore(context).readBackendConfig().text : base, "api/client/exit-reports"));
    builder.addHeader("Authorization", "Bearer " + token);
    builder.addHeader("X-Obtaza-Merchant-Id", accountId);
    builder.addHeader("X-Obtaza-Device-Id", DeviceProfile.resolveDeviceIdentity(context).first);
    builder.setMethod("POST", RequestBody.create(
        new JSONObject().put("reports", batch).toString(), MediaType.get("application/json; charset=utf-8")));
    Request request = builder.build();
    if (client == null) {
      OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();
      httpBuilder.addInterceptor(HttpClientFactory.interceptor);
      httpBuilder.callTimeout(10L, TimeUnit.SECONDS);
      httpBuilder.connectTimeout(5L, TimeUnit.SECONDS);
      httpBuilder.readTimeout(5L, TimeUnit.SECONDS);
      // Redirects are not followed, so a redirect response counts as not acknowledged.
      httpBuilder.followRedirects(false);
      httpBuilder.followSslRedirects(false);
      client = new OkHttpClient(httpBuilder);
    }
    Response response = client.newCall(request).execute();
    try (response) {
      ResponseBody body = response.body();
      // A non-200 response or an empty body throws, which sends retryUpload into backoff.
      if (response.code() != 200 || body == null) {
        throw new IOException("Exit report not acknowledged");
      }
      JSONObject result = new JSONObject(body.string());
      // Counts must be non-negative and sum to the batch size; for example, a batch of 10 passes
      // with accepted 7 and duplicates 3.
      if (result.optInt("accepted", -1) < 0
          || result.optInt("duplicates", -1) < 0
          || result.optInt("accepted") + result.optInt("duplicates") != batch.length()) {
        throw new IOException("Incomplete exit acknowledgement");
      }
    }

    // Keys are committed synchronously before the queue is trimmed, so a later collectExitReports
    // will not queue the same reports again.
    Set<String> reported =
        new HashSet<>(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getStringSet(KEY, new HashSet<>()));
    reported.addAll(batchKeys);
    if (!context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .edit()
        .putStringSet(KEY, reported)
        .commit()) {
      throw new IOException("Cannot persist exit acknowledgement");
    }
    JSONArray remaining = new JSONArray();
    // Items are removed by key, not by position, because items skipped for another owner stay in
    // the queue.
    for (int i = 0; i < queued.length(); i++) {
      JSONObject item = queued.getJSONObject(i);
      if (!batchKeys.contains(reportKey(item.getJSONObject("report")))) remaining.put(item);
    }
    if (!ViewUtils.saveIncidentJson(context, QUEUE_ID, new JSONObject().put("items", remaining))) {
      throw new IOException("Cannot persist exit queue");
    }
    JSONObject sample =
        ViewUtils.readIncidentJson(context, "samples");
    // The samples file is cleared only when it belongs to another process whose pid appears in the
    // batch just sent.
    if (sample.optInt("pid") != android.os.Process.myPid()) {
      for (int i = 0; i < batch.length(); i++) {
        if (batch.getJSONObject(i).optInt("pid") == sample.optInt("pid")) {
          ViewUtils.saveIncidentJson(context, "samples", new JSONObject());
          break;
        }
      }
    }
    // True when items remain, which makes retryUpload schedule another flush after 1 s.
    return remaining.length() > 0;
  }

  public final void retryUpload() {
    try {
      if (uploadPending()) {
        failureCount = 0;
        scheduleFlush(1_000L);
      }
    } catch (Throwable ignored) {
      // Backoff is 5 000 ms × 2^attempt, with attempt capped at 13 and the delay capped at 21 600
      // 000 ms. For example, the third failure waits 20 s, and at 13 the 40 960 000 ms result is
      // capped.
      int attempt = Math.min(13, Math.max(0, failureCount++));
      scheduleFlush(Math.min(21_600_000L, 5_000L * (1L << attempt)));
    }
  }
}
