/*
 * Lifecycle callbacks that enforce a pending mandatory update and start background update checks
 * as activities resume. On each resume, a mandatory flag saved in the update_gate_store
 * preferences redirects to MandatoryUpdateActivity, throttled by the static gateShown and
 * lastGateTime pair. Then, outside the update and login screens, a OneShotToken decides whether a
 * new check is due and issues it with a fresh stamp.
 */
package app.live;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;

import okhttp3.OkHttpClient;
import com.obtaza.ailive.AssistantForegroundService;
import com.obtaza.ailive.LoginActivity;
import com.obtaza.ailive.MandatoryUpdateActivity;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class UpdateGateCallbacks implements Application.ActivityLifecycleCallbacks {
    /**
     * Both fields are shared across instances and guarded by the class lock. gateShown is set when
     * a redirect is let through and cleared when MandatoryUpdateActivity resumes or a launch
     * fails; lastGateTime is the elapsedRealtime of that grant.
     */
    public static boolean gateShown;
    public static long lastGateTime;
    public final OneShotToken gateState = new OneShotToken();
    public final ExecutorService executor = Executors.newCachedThreadPool();
    public final OkHttpClient httpClient = HttpClientFactory.defaultClient;
    /**
     * A volatile weak reference to the last resumed activity, so the callbacks keep no strong
     * reference to it. It is cleared on that activity's pause.
     */
    public volatile WeakReference resumedActivity = new WeakReference<Activity>(null);

    public UpdateGateCallbacks() {
        // Long.MIN_VALUE marks that no check has ever started, which onActivityResumed treats as
        // due.
        gateState.startedAt = Long.MIN_VALUE;
    }

    /**
     * Grants a redirect when none is outstanding or the last grant is at least 10000 ms old,
     * recording the new time. After a grant at 50000 ms, a call at 55000 ms is refused and one at
     * 60000 ms is granted.
     */
    public static boolean tryAcquireCheck() {
        synchronized (UpdateGateCallbacks.class) {
            long elapsedRealtime = SystemClock.elapsedRealtime();
            if (!gateShown || elapsedRealtime - lastGateTime >= 10000) {
                gateShown = true;
                lastGateTime = elapsedRealtime;
                return true;
            }
            return false;
        }
    }

    public static boolean redirectToMandatoryUpdate(Activity current) {
        if (current != null && !current.isFinishing() && !current.isDestroyed()) {
            if (!(current instanceof MandatoryUpdateActivity)) {
                if (!(current instanceof LoginActivity)) {
                    SharedPreferences sharedPreferences = current.getApplicationContext()
                            .getSharedPreferences("update_gate_store", 0);

                    if (sharedPreferences.getBoolean("mandatory_pending", false)) {
                        int intExtra = sharedPreferences.getInt("version_code", 0);
                        // A stored version code at or below 111, the version this build reports to
                        // the update check, means the pending update is not newer. The whole store
                        // is then cleared and nothing is shown.
                        if (intExtra <= 111) {
                            sharedPreferences.edit().clear().apply();
                            return false;
                        }
                        // A throttled call still returns true, reporting the gate as active
                        // although no screen is started now.
                        if (!tryAcquireCheck()) {
                            return true;
                        }
                        RuntimeStore modifier = new RuntimeStore(current);
                        // When the runtime state is marked secure, the foreground service is
                        // started before the redirect.
                        if (modifier.readRuntimeState().secure) {
                            current.startService(AssistantForegroundService.createStartIntent(current));
                        }

                        // The intent carries the stored version name, code, notes and download
                        // url, with empty-string or zero defaults.
                        Intent intent = new Intent(current, MandatoryUpdateActivity.class)
                                .addFlags(603979776)
                                .putExtra("version_name", sharedPreferences.getString("version_name", ""))
                                .putExtra("version_code", sharedPreferences.getInt("version_code", 0))
                                .putExtra("notes", sharedPreferences.getString("release_notes", ""))
                                .putExtra("download_url", sharedPreferences.getString("download_url", ""));

                        try {
                            current.startActivity(intent);
                            return true;
                        } catch (RuntimeException e) {
                            // If the launch fails, gateShown is cleared so the next resume can
                            // retry at once instead of waiting out the 10 s window, and the
                            // exception is rethrown.
                            synchronized (UpdateGateCallbacks.class) {
                                gateShown = false;
                            }
                            throw e;
                        }
                    }
                }
            }
            return false;
        }
        return false;
    }

    @Override
    public void onActivityCreated(Activity current, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityDestroyed(Activity current) {
    }

    @Override
    public void onActivityPaused(Activity current) {
        Activity activity = (Activity) this.resumedActivity.get();

        // Only the recorded activity clears the reference, so a pause of any other activity leaves
        // it alone.
        if (activity == current) {
            this.resumedActivity = new WeakReference(null);
        }
    }

    @Override
    public void onActivityResumed(Activity current) {
        long token2;

        this.resumedActivity = new WeakReference(current);

        if (current instanceof MandatoryUpdateActivity) {
            // Resuming the update screen clears gateShown, so once the user leaves it, another
            // screen's resume can redirect again without the 10 s wait.
            synchronized (UpdateGateCallbacks.class) {
                gateShown = false;
            }
            return;
        }

        // The redirect result is ignored, so the update check below can still start on the same
        // resume.
        redirectToMandatoryUpdate(current);
        if (current != null && !current.isFinishing() && !current.isDestroyed()
                && !(current instanceof MandatoryUpdateActivity) && !(current instanceof LoginActivity)) {
            OneShotToken state = this.gateState;
            long now = SystemClock.elapsedRealtime();
            synchronized (state) {
                // A check starts only when none is armed and a stop has happened since the last
                // check, no check has run yet, or at least 5000 ms have passed since the last
                // start. Each start bumps expectedStamp and uses the new value as the token; 0
                // means no check.
                if (!state.armed && (state.pending || state.startedAt == Long.MIN_VALUE || now - state.startedAt >= 5000)) {
                    state.startedAt = now;
                    state.pending = false;
                    state.armed = true;
                    token2 = state.expectedStamp + 1;
                    state.expectedStamp = token2;
                } else {
                    token2 = 0;
                }
            }
            if (token2 == 0) {
                return;
            }
            // The base URL comes from the default backend, else the normalized text of the saved
            // backend config. With neither, the token is handed back through consume and no
            // request is made.
            String language = LiveHelpers.defaultBackendUrl(current);
            if (language.isEmpty()) {
                language = LiveHelpers.normalizeBaseUrl(new RuntimeStore(current).readBackendConfig().text);
            }
            if (language.isEmpty()) {
                state.consume(token2);
                return;
            } else {
                RequestBuilder requestBuilder = new RequestBuilder(current, this.httpClient, language);
                // The request runs on the cached thread pool and reports to a NestedBitSet that
                // holds this instance and the token.
                requestBuilder.submit(this.executor, new NestedBitSet(this, token2));
            }
        } else {
            return;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity current, Bundle outState) {
    }

    @Override
    public void onActivityStarted(Activity current) {
    }

    /**
     * A stop disarms the gate, makes the next resume due, and bumps expectedStamp so any request
     * in flight holds an outdated token. Skipped while ActivityTracker.suppressStop is set.
     */
    @Override
    public void onActivityStopped(Activity current) {
        if (!ActivityTracker.suppressStop) {
            OneShotToken state = this.gateState;
            synchronized (state) {
                state.armed = false;
                state.pending = true;
                state.expectedStamp++;
            }
        }
    }
}
