/*
 * Clears cached state or runs the baseline-profile chain, picked by the integer kind. Kinds 0 and
 * 1 finish synchronously. Kind 2 builds a kind 3 task, which builds a kind 4 task, so one kind 2
 * instance drives the whole profile chain. Kinds outside 0 to 4 match no case and do nothing.
 */
package app.live;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.os.HandlerCompat;
import androidx.profileinstaller.ProfileInstaller;
import androidx.profileinstaller.ProfileInstallerInitializer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs one startup job chosen by kind. Kinds 2 to 4 hand off from the main thread to a background
 * thread.
 */
public final class BootTask implements Runnable {
    public final int kind;
    public final Context context;

    public BootTask(Context context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    /**
     * Ignores the initializer and always sets kind 2, the entry point of the profile chain.
     */
    public BootTask(ProfileInstallerInitializer initializer, Context context) {
        this.kind = 2;
        this.context = context;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                PreferenceCache cache = (PreferenceCache) DraftRecoveryStore.getInstance(this.context).primary;
                // Holding the cache's lock makes the flag set and the three clears one step for
                // any code that also synchronizes on this cache.
                synchronized (cache) {
                    cache.fresh = true;
                    ((HashMap) cache.cache).clear();
                    ((HashSet) cache.evicted).clear();
                    ((SharedPreferences) cache.prefs).edit().clear().apply();
                }
                return;
            case 1:
                // All settlement keys are removed through one editor, and apply() writes them
                // asynchronously.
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
                // On API 28 and up the handler is asynchronous, so its messages are not held
                // behind synchronization barriers. Older versions use a plain main-looper handler.
                Handler handler = Build.VERSION.SDK_INT >= 28
                        ? HandlerCompat.createAsync(Looper.getMainLooper())
                        : new Handler(Looper.getMainLooper());
                // The delay is 5000 plus nextInt(1000), so 5000 to 5999 ms. Math.max(1000, 1) is
                // always 1000.
                handler.postDelayed(new BootTask(context, 3), new Random().nextInt(Math.max(1000, 1)) + 5000);
                return;
            case 3:
                // With core size 0, max 1, an unbounded queue and zero keep-alive, the task runs
                // on a single worker thread that ends once idle.
                new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue())
                        .execute(new BootTask(this.context, 4));
                return;
            case 4:
                // Runs on that worker thread, which keeps profile writing off the main thread.
                ProfileInstaller.writeProfile(this.context);
                return;
        }
    }
}
