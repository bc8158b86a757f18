/*
 * Fetches a merchant's live-duration quota from the backend over OkHttp and parses the JSON reply
 * into a FileCacheEntry. fetchQuotaSummary checks the merchant id, sends an authorized GET and
 * turns network, format and HTTP failures into ProcessingException with user-facing messages.
 * parseQuota then reads the warning threshold, access status and remaining time, and fetchQuota
 * repackages the result for callers.
 */
package app.live;

import okhttp3.Response;
import okhttp3.OkHttpClient;
import java.io.IOException;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class MerchantQuotaClient {
  /**
   * The id is placed straight into the URL path. It must start with a letter or digit and may hold
   * only letters, digits, dot, underscore or hyphen, which excludes slashes and empty ids.
   */
  public static final Pattern MERCHANT_ID_PATTERN = Pattern.compile("^[A-Za-z0-9][A-Za-z0-9._-]*$");
  public final OkHttpClient httpClient;

  public MerchantQuotaClient(OkHttpClient httpClient) {
    if (httpClient == null) {
      throw new IllegalArgumentException("HTTP client is required.");
    }
    this.httpClient = httpClient;
  }

  public final FileCacheEntry fetchQuotaSummary(String backendUrl, String merchantId, String commercialToken)
      throws ProcessingException {
    // Kind 6 makes the builder wrap an OkHttp Request.Builder, which setUrl, addHeader and useGet
    // depend on.
    RequestBuilder request = new RequestBuilder(6);
    String normalizedMerchantId = merchantId == null ? "" : merchantId.trim();
    if (!MERCHANT_ID_PATTERN.matcher(normalizedMerchantId).matches()) {
      throw new IllegalArgumentException("Invalid merchantId.");
    }
    request.setUrl(LiveHelpers.resolveBackendUrl(
        backendUrl,
        "api/merchants/" + normalizedMerchantId + "/quota-summary"));
    String bearer;
    // A token that toBearer rejects is reported to the user as an expired login, not as an
    // argument error.
    try {
      bearer = AuthApiClient.toBearer(commercialToken);
    } catch (IllegalArgumentException error) {
      throw new ProcessingException("登录已失效，请重新登录。");
    }
    request.addHeader("Authorization", bearer);
    request.useGet();
    JSONObject body;
    try (Response response = httpClient.newCall(request.build()).execute()) {
      // The body is read and parsed before the status is checked, so error replies can supply
      // their own message. An empty body becomes an empty object.
      String bodyText = response.body() == null ? "" : response.body().string();
      try {
        body = bodyText.isEmpty() ? new JSONObject() : new JSONObject(bodyText);
      } catch (JSONException error) {
        throw new ProcessingException("额度服务响应格式不正确。");
      }
      if (!response.isSuccessful()) {
        // Error details come from a nested error object when there is one, otherwise from
        // top-level fields, with a generic message as fallback.
        JSONObject error = body.optJSONObject("error");
        String code = error == null
            ? body.optString("code", "QUOTA_REQUEST_FAILED")
            : error.optString("code", "QUOTA_REQUEST_FAILED");
        String message = error == null
            ? body.optString("message", "额度查询失败，请稍后重试。")
            : error.optString("message", "额度查询失败，请稍后重试。");
        throw new ProcessingException(message);
      }
    } catch (IOException error) {
      throw new ProcessingException("无法连接后端服务，请检查网络。");
    }
    return parseQuota(body);
  }

  /** The quota as the go-live screen reads it: the warning threshold first, the balance second. */
  public final ResultPair fetchQuota(String backendUrl, String merchantId, String commercialToken)
      throws ProcessingException {
    QuotaInfo info = QuotaInfo.from(fetchQuotaSummary(backendUrl, merchantId, commercialToken));
    return new ResultPair(info.warnSeconds, info);
  }

  public static FileCacheEntry parseQuota(JSONObject body) throws ProcessingException {
    try {
      JSONObject liveDuration = body.optJSONObject("liveDuration");
      JSONObject warn = body.optJSONObject("warn");
      // A missing or non-positive preLiveWarnSeconds falls back to one hour.
      long warnSeconds = warn == null || !warn.has("preLiveWarnSeconds")
          ? 3600L
          : warn.optLong("preLiveWarnSeconds", 3600L);
      if (warnSeconds <= 0) {
        warnSeconds = 3600L;
      }
      SubscriptionStatus access = SubscriptionStatus.fromJson(body.optJSONObject("access"));
      if (liveDuration == null) {
        return new FileCacheEntry(null, warnSeconds, access);
      }
      long availableSeconds = liveDuration.optLong("availableSeconds", 0L);
      long reservedSeconds = liveDuration.optLong("reservedSeconds", 0L);
      JSONObject round = liveDuration.optJSONObject("available");
      int hours;
      int minutes;
      int seconds;
      // Without a server-supplied breakdown, the parts come from availableSeconds clamped at zero.
      // For example, 3725 gives 1 hour, 2 minutes and 5 seconds.
      if (round == null) {
        long total = Math.max(availableSeconds, 0L);
        hours = (int) (total / 3600L);
        minutes = (int) ((total % 3600L) / 60L);
        seconds = (int) (total % 60L);
      } else {
        hours = round.optInt("hours", 0);
        minutes = round.optInt("minutes", 0);
        seconds = round.optInt("seconds", 0);
      }
      return new FileCacheEntry(
          new CacheStore(availableSeconds, reservedSeconds, hours, minutes, seconds),
          warnSeconds,
          access);
    } catch (RuntimeException error) {
      throw new ProcessingException("额度信息响应格式不正确。");
    }
  }
}
