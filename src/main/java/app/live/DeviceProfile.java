/*
 * Serves two roles through one set of fields. The string constructor describes this device (id,
 * brand, model, OS, SDK and app version) for toJson; fromContext and resolveDeviceIdentity gather
 * its inputs. The getInstance singleton instead reuses the fields as a context, page cache,
 * executor, lock, generation counter, pending future, last credential snapshot and retry index.
 * scheduleSync and prefetchPages use them to prefetch home pages for the stored account and drop
 * work that a newer generation has superseded.
 */
package app.live;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.appcompat.app.AppCompatActivity;
import app.common.ItemFactory;
import app.dispatch.ImportResultTask;

public final class DeviceProfile {
   /**
    * Delays before the first and second retry of a failed prefetch. With two entries, one
    * generation gets at most three attempts.
    */
   public static final long[] RETRY_DELAYS_MS = new long[]{1000L, 4000L};
   public static volatile DeviceProfile instance;
   public final Object deviceId;
   public final Object platform;
   public final Object brand;
   public final Object model;
   public int sdkInt;
   public Comparable osVersion;
   public Object appVersionName;
   public int appVersionCode;

   public DeviceProfile(int sdkInt, String deviceId, String platform, String brand, String model, String osVersion) {
      // A null or blank id is rejected and brand must be non-null; a null model or OS version
      // becomes an empty string.
      String trimmedId = deviceId == null ? "" : deviceId.trim();
      if (trimmedId.isEmpty()) {
         throw new IllegalArgumentException("deviceId is required");
      } else {
         this.deviceId = trimmedId;
         // The platform argument must be non-null; its value is not stored.
         platform.trim().isEmpty();
         this.platform = "android";
         this.brand = brand.trim();
         this.model = model == null ? "" : model.trim();
         this.osVersion = osVersion == null ? "" : osVersion.trim();
         this.sdkInt = sdkInt;
         this.appVersionName = "3.23.0";
         this.appVersionCode = 111;
      }
   }

   public DeviceProfile(Context context, DraftRecoveryStore picker, ScheduledExecutorService executor, ItemFactory msg) {
      this.model = new Object();
      if (executor == null) {
         throw new IllegalArgumentException("Prefetch dependencies are required.");
      } else {
         this.deviceId = context;
         this.platform = picker;
         this.brand = executor;
      }
   }

   public static DeviceProfile fromContext(Context context) {
      StringPair2 ids = resolveDeviceIdentity(context);
      // BRAND is preferred. MANUFACTURER is used when BRAND is null or empty, and an empty string
      // when both are null.
      String brand = Build.BRAND != null && !Build.BRAND.isEmpty() ? Build.BRAND : Build.MANUFACTURER;
      return new DeviceProfile(
         Build.VERSION.SDK_INT, ids.first, ids.second, brand != null ? brand : "", Build.MODEL != null ? Build.MODEL : "", Build.VERSION.RELEASE != null ? Build.VERSION.RELEASE : ""
      );
   }

   public static DeviceProfile getInstance(AppCompatActivity app) {
      // Double-checked locking. The volatile field lets the unlocked read see a fully built
      // instance, and the second check inside the lock stops two threads from each building one.
      // The application context is kept rather than the activity.
      if (instance != null) {
         return instance;
      } else {
         synchronized (DeviceProfile.class) {
            if (instance == null) {
               Context ctx = app.getApplicationContext();
               instance = new DeviceProfile(
                  ctx, DraftRecoveryStore.getInstance(ctx), Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory(7)), new ItemFactory(19)
               );
            }

            return instance;
         }
      }
   }

   /**
    * Compares a snapshot with what is stored now: the trimmed username (null becomes empty), the
    * merchant slot's method and the token. The slot must also be ready. prefetchPages uses this to
    * discard pages fetched for an account that has since changed.
    */
   public static boolean matchesStoredCredentials(Context context, TrialListenContext snapshot) {
      CommercialCredentialStore store = new CommercialCredentialStore(context);
      String username = store.getUsername();
      RequestBuilder slot = store.getMerchant();
      String token = store.getToken();
      return slot.isReady()
         && snapshot.hostVoiceProfileVersionId.equals(username == null ? "" : username.trim())
         && snapshot.secondaryVoiceProfileVersionId.equals((String)slot.method)
         && snapshot.ttsModelVersion.equals(token);
   }

   /**
    * The source order is ANDROID_ID, unless it is blank or the literal text "null", and then a
    * UUID kept in shared preferences, which is created and saved the first time it is needed. If
    * the context is null or preferences fail, a fresh unsaved UUID is returned, so it differs on
    * each call.
    */
   public static StringPair2 resolveDeviceIdentity(Context ctx) {
      if (ctx != null) {
         try {
            String androidId = Settings.Secure.getString(ctx.getContentResolver(), "android_id");
            if (androidId != null && !androidId.trim().isEmpty() && !"null".equalsIgnoreCase(androidId.trim())) {
               return new StringPair2(androidId.trim(), "android_id");
            }
         } catch (Exception ignored) {
         }

         try {
            SharedPreferences prefs = ctx.getSharedPreferences("client_device_identity", 0);
            String stored = prefs.getString("persisted_device_uuid", "");
            if (stored != null && !stored.trim().isEmpty()) {
               return new StringPair2(stored.trim(), "generated_uuid");
            }

            String generated = UUID.randomUUID().toString();
            prefs.edit().putString("persisted_device_uuid", generated).apply();
            return new StringPair2(generated, "generated_uuid");
         } catch (Exception ignored) {
         }
      }

      return new StringPair2(UUID.randomUUID().toString(), "generated_uuid");
   }

   /**
    * Each object field is cast to String, so this expects an instance built by the string
    * constructor.
    */
   public JSONObject toJson() throws JSONException {
      JSONObject out = new JSONObject();
      out.put("deviceId", (String)this.deviceId);
      out.put("platform", (String)this.platform);
      out.put("brand", (String)this.brand);
      out.put("model", (String)this.model);
      out.put("osVersion", (String)this.osVersion);
      out.put("sdkInt", this.sdkInt);
      out.put("appVersionName", (String)this.appVersionName);
      out.put("appVersionCode", this.appVersionCode);
      return out;
   }

   public void scheduleSync(String serverVersion) {
      CommercialCredentialStore store = new CommercialCredentialStore((Context)this.deviceId);
      RequestBuilder slot = store.getMerchant();
      if (slot.isReady()) {
         TrialListenContext snapshot = new TrialListenContext(
            0, serverVersion, store.getUsername(), (String)slot.method, store.getToken()
         );
         // All four values must be non-empty, or nothing is scheduled.
         if (!snapshot.performanceMode.isEmpty()
            && !snapshot.hostVoiceProfileVersionId.isEmpty()
            && !snapshot.secondaryVoiceProfileVersionId.isEmpty()
            && !snapshot.ttsModelVersion.isEmpty()) {
            synchronized (this.model) {
               TrialListenContext previous = (TrialListenContext)this.appVersionName;
               // A new generation starts when there is no earlier snapshot, the slot id or token
               // changed, or no sync is pending; a repeat call while one is pending does nothing.
               // Example: generation 3 is pending and the token changes. sdkInt becomes 4, the
               // retry index resets and the old future is cancelled; if that task still runs, it
               // sees 3 != 4 and returns.
               if (previous == null
                  || !previous.liveSlotId.equals(snapshot.liveSlotId)
                  || !previous.ttsModelVersion.equals(snapshot.ttsModelVersion)
                  || this.osVersion == null
                  || ((ScheduledFuture)this.osVersion).isDone()) {
                  this.sdkInt++;
                  this.appVersionCode = 0;
                  this.appVersionName = snapshot;
                  if (this.osVersion != null) {
                     ((ScheduledFuture)this.osVersion).cancel(true);
                     this.osVersion = null;
                  }

                  int gen = this.sdkInt;
                  // Math.max(0L, 0L) is 0, so the first attempt runs as soon as the single
                  // executor thread is free.
                  this.osVersion = ((ScheduledExecutorService)this.brand).schedule(
                     new ImportResultTask(this, gen, 4), Math.max(0L, 0L), TimeUnit.MILLISECONDS
                  );
               }
            }
         }
      }
   }

   /**
    * The sync of one generation (ImportResultTask kind 4): prefetches the pages the home tab first
    * shows (slot list, voice catalog, quota) into the page cache of the signed-in account. A failure
    * is retried after RETRY_DELAYS_MS; a newer generation or another account drops the result.
    */
   public void prefetchPages(int generation) {
      TrialListenContext snapshot;
      synchronized (this.model) {
         // The snapshot is read under the lock. The network calls below run outside it, so
         // scheduleSync is not blocked while they run.
         snapshot = generation == this.sdkInt ? (TrialListenContext)this.appVersionName : null;
      }
      if (snapshot == null) {
         return;
      }
      String url = snapshot.performanceMode, merchant = snapshot.secondaryVoiceProfileVersionId, token = snapshot.ttsModelVersion;
      try {
         String slots = new ApiClient3(HttpClientFactory.defaultClient).fetchSlots(url, merchant, token).json;
         String catalog = LiveHelpers.buildVoiceCatalogJson(new VoiceProfileClient(HttpClientFactory.defaultClient).listProfiles(url, merchant, token));
         String quota = LiveHelpers.buildAccessJson(new MerchantQuotaClient(HttpClientFactory.defaultClient).fetchQuotaSummary(url, merchant, token));
         synchronized (this.model) {
            // Generation and stored credentials are checked again after the slow fetches. All
            // three pages are then written under the lock, keyed by the normalized base URL, the
            // snapshot's username field and the merchant.
            if (generation == this.sdkInt && matchesStoredCredentials((Context)this.deviceId, snapshot)) {
               MessageText key = new MessageText(LiveHelpers.normalizeBaseUrl(url), snapshot.hostVoiceProfileVersionId, merchant);
               DraftRecoveryStore pages = (DraftRecoveryStore)this.platform;
               pages.putCache(key, "live-slots.list.v1", slots);
               pages.putCache(key, "voice.catalog.v1", catalog);
               pages.putCache(key, "profile.quota.v1", quota);
            }
         }
      } catch (Exception e) {
         synchronized (this.model) {
            // appVersionCode indexes the delay and is then incremented: index 0 waits 1000 ms,
            // index 1 waits 4000 ms, and at 2 no retry is scheduled. The retry keeps the same
            // generation, so a newer scheduleSync still supersedes it.
            if (generation == this.sdkInt && this.appVersionCode < RETRY_DELAYS_MS.length) {
               this.osVersion = ((ScheduledExecutorService)this.brand).schedule(
                  new ImportResultTask(this, generation, 4), RETRY_DELAYS_MS[this.appVersionCode++], TimeUnit.MILLISECONDS
               );
            }
         }
      }
   }
}
