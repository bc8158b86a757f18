package app.live;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;

import androidx.profileinstaller.ProfileInstallerInitializer;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs one startup job chosen by kind. Kinds 2 to 4 hand off from the main thread to a background
 * thread, and any other kind outside 0 to 4 runs the locale sync.
 */
public final class BootTask implements Runnable {
    public final int kind;
    public final Context context;

    public BootTask(Context context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    public BootTask(ProfileInstallerInitializer initializer, Context context) {
        this.kind = 2;
        this.context = context;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // The cache's lock is held while both collections and the stored preferences are
                // emptied, so other users of this instance never see a half-cleared cache.
                PreferenceCache cache = (PreferenceCache) DraftRecoveryStore.getInstance(this.context).primary;
                synchronized (cache) {
                    cache.loaded = true;
                    ((HashMap) cache.entries).clear();
                    ((HashSet) cache.keys).clear();
                    ((SharedPreferences) cache.prefs).edit().clear().apply();
                }
                return;
            case 1:
                // All settlement keys are removed through one editor. apply() updates memory at
                // once and writes to disk asynchronously.
                SharedPreferences prefs = new RuntimeStore(this.context).prefs;
                SharedPreferences.Editor editor = prefs.edit()
                        .remove("settlement_open_seconds")
                        .remove("settlement_played_seconds")
                        .remove("settlement_billed_seconds")
                        .remove("settlement_end_mode")
                        .remove("settlement_started_at_ms")
                        .remove("settlement_ended_at_ms")
                        .remove("settlement_interaction_count")
                        .remove("settlement_owner_scope")
                        .remove("runtime_settlement_summary");
                // 会话未结束时保留中断标记
                if (!prefs.getBoolean("runtime_session_unfinished", false)) {
                    editor.remove("runtime_interrupted");
                }
                editor.apply();
                return;
            case 2:
                Context context = this.context;
                Handler handler = Build.VERSION.SDK_INT >= 28
                        ? W.h_2.a(Looper.getMainLooper())
                        : new Handler(Looper.getMainLooper());
                // Waits 5000 to 5999 ms, since nextInt(1000) yields 0 to 999 and 5000 is added.
                handler.postDelayed(new BootTask(context, 3), new Random().nextInt(Math.max(1000, 1)) + 5000);
                return;
            case 3:
                // With no core threads and zero keep-alive, one worker starts for the task and
                // ends once the queue is empty, which keeps the work off the main thread.
                new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue())
                        .execute(new BootTask(this.context, 4));
                return;
            case 4:
                W.e_2.s(this.context, new W.c_2(), W.e_2.a, false);
                return;
            default:
                // 系统中应用语言为空时写入已保存的语言设置，并启用对应组件
                Context context2 = this.context;
                if (Build.VERSION.SDK_INT >= 33) {
                    ComponentName componentName = new ComponentName(context2, "androidx.appcompat.app.AppLocalesMetadataHolderService");
                    // 1 is the enabled state. Once the component is enabled below, later runs skip
                    // this whole block.
                    if (context2.getPackageManager().getComponentEnabledSetting(componentName) != 1) {
                        F.e_2 systemAppLocales;
                        findLocales:
                        {
                            if (Build.VERSION.SDK_INT >= 33) {
                                // Only the first entry whose reference is still live and whose
                                // context is non-null is consulted. If there is none, or its
                                // locale service is missing, the empty default is used.
                                n.b iterator = new n.b(e.n_2.l);
                                while (true) {
                                    Object localeService;
                                    if (iterator.hasNext()) {
                                        e.n_2 delegate = (e.n_2) ((WeakReference) iterator.next()).get();
                                        if (delegate == null) {
                                            continue;
                                        }
                                        Context delegateContext = ((e.y_2) delegate).p;
                                        if (delegateContext == null) {
                                            continue;
                                        }
                                        localeService = delegateContext.getSystemService("locale");
                                    } else {
                                        localeService = null;
                                    }
                                    if (localeService != null) {
                                        LocaleList localeList = e.k_2.a(localeService);
                                        systemAppLocales = new F.e_2(new F.f(localeList));
                                        break findLocales;
                                    }
                                    break;
                                }
                                systemAppLocales = F.e_2.b;
                            } else {
                                F.e_2 requestedLocales = e.n_2.h;
                                systemAppLocales = requestedLocales == null ? F.e_2.b : requestedLocales;
                            }
                        }
                        // Stored locales are written back only when the system holds none, so a
                        // choice already made in system settings is kept.
                        if (systemAppLocales.a.a.isEmpty()) {
                            String preferredLocales = y.d_2.g(context2);
                            Object systemService2 = context2.getSystemService("locale");
                            if (systemService2 != null) {
                                e.k_2.b(systemService2, e.j_2.a(preferredLocales));
                            }
                        }
                        // Enabled with the don't-kill-app flag even when nothing was written, so
                        // the write is never retried on later runs.
                        context2.getPackageManager().setComponentEnabledSetting(componentName, 1, 1);
                    }
                }
                // Set on every path, including below API 33 and when the component was already
                // enabled.
                e.n_2.k_3 = true;
                return;
        }
    }
}
