/*
 * Per-server link import settings, cached in the private SharedPreferences file
 * link_import_config. Each key is the normalized base URL plus a suffix such as .enabled. load
 * reads that cache, fetch downloads the settings through ApiClient.fetchAppConfig and writes them
 * back with save, and save stores all four fields. The constructor normalizes its input, so loaded
 * and fetched instances follow the same rules.
 */
package app.live;

import android.content.Context;
import android.content.SharedPreferences;

import okhttp3.OkHttpClient;

public final class LinkImportConfig {

  public static final LinkImportConfig DEFAULT =
      new LinkImportConfig(
          6, false, false, false);

  public final boolean enabled;
  public final int maxLinks;
  public final boolean store;
  public final boolean useReady;

  public LinkImportConfig(
      int maxLinks, boolean enabled, boolean store, boolean useReady) {
    this.enabled = enabled;
    // Any count below 1 becomes 6, so 0 and -3 both yield 6.
    this.maxLinks = maxLinks >= 1 ? maxLinks : 6;
    // store and useReady are forced false when disabled, whatever was passed.
    this.store = enabled && store;
    this.useReady = enabled && useReady;
  }

  public static LinkImportConfig load(Context context, String baseUrl) {
    SharedPreferences prefs =
        context.getApplicationContext().getSharedPreferences("link_import_config", Context.MODE_PRIVATE);
    String base = LiveHelpers.normalizeBaseUrl(baseUrl == null ? "" : baseUrl);
    // An absent or false enabled key returns the shared DEFAULT and ignores the other stored keys.
    if (!prefs.getBoolean(base + ".enabled", false)) {
      return DEFAULT;
    }
    return new LinkImportConfig(
        prefs.getInt(base + ".maxLinks", 6),
        true,
        prefs.getBoolean(base + ".store", false),
        prefs.getBoolean(base + ".useReady", false));
  }

  public static LinkImportConfig fetch(
      Context context, OkHttpClient httpClient, String baseUrl) {
    try {
      PendingCredentials config = new ApiClient(httpClient).fetchAppConfig(baseUrl);
      LinkImportConfig resolved = config.config;
      save(context, baseUrl, resolved);
      // The script flags are saved after the link settings, and both are written before the method
      // returns.
      ActivityHelper.saveScriptFlags(context, baseUrl, config.enabled, config.forceUpdate);
      return resolved;
    } catch (ApiException | RuntimeException error) {
      return null;
    }
  }

  public static void save(Context context, String baseUrl, LinkImportConfig config) {
    String base = LiveHelpers.normalizeBaseUrl(baseUrl == null ? "" : baseUrl);
    context
        .getApplicationContext()
        .getSharedPreferences("link_import_config", Context.MODE_PRIVATE)
        .edit()
        .putBoolean(base + ".enabled", config.enabled)
        .putInt(base + ".maxLinks", config.maxLinks)
        .putBoolean(base + ".store", config.store)
        .putBoolean(base + ".useReady", config.useReady)
        .apply();
  }

  @Override
  public boolean equals(Object other) {
    if (!(other instanceof LinkImportConfig)) {
      return false;
    }
    LinkImportConfig that = (LinkImportConfig) other;
    return enabled == that.enabled
        && maxLinks == that.maxLinks
        && store == that.store
        && useReady == that.useReady;
  }

  @Override
  public int hashCode() {
    return 31 * maxLinks + (enabled ? 1 : 0) + (store ? 31 * 31 : 0) + (useReady ? 31 * 31 * 31 : 0);
  }
}
