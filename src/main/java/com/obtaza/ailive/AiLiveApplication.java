package com.obtaza.ailive;

import app.live.ActivityHelper;

import app.live.ActivityTracker;
import app.live.ExitReporter;
import app.live.ExitUncaughtHandler;
import app.live.LiveHelpers;
import app.live.UpdateGateCallbacks;
import app.live.ViewUtils;
import app.live.WorkerTask;

import android.app.Application;
import android.os.Build;
import android.os.PowerManager;
import android.os.Process;

import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Application entry point that records recent process starts and, on API 30 and above, installs
 * the exit reporter.
 */
public final class AiLiveApplication extends Application {
	@Override
	public final void onCreate() {
		super.onCreate();
		// Touches the reporter's executor so the class is initialised early.
		ScheduledExecutorService executor = ExitReporter.executor;
		// Any failure while recording start history is swallowed so startup always continues.
		try {
			JSONArray old = ViewUtils.readIncidentJson(this, "process-starts").optJSONArray("starts");
			JSONArray starts = new JSONArray();
			// Keep the nine most recent starts; the current one is appended below.
			if (old != null) {
				// With 15 stored starts, i begins at 6 and copies entries 6 to 14, so the file
				// never holds more than ten after the append.
				for (int i = Math.max(0, old.length() - 9); i < old.length(); ++i)
					starts.put(old.get(i));
			}
			JSONObject start = new JSONObject().put("pid", Process.myPid()).put("at", System.currentTimeMillis()).put("recoveryPending", LiveHelpers.loadLiveSessionRecovery(this) != null).put("batteryOptimizationIgnored", ((getSystemService(PowerManager.class) != null) ? ActivityHelper.isIgnoringBatteryOptimizations(this) : JSONObject.NULL));
			Object autoStart = ActivityHelper.autoStartStatus(this);
			start.put("autoStart", autoStart == null ? JSONObject.NULL : autoStart);
			starts.put(start);
			ViewUtils.saveIncidentJson(this, "process-starts", new JSONObject().put(
					"starts", starts));
		} catch (Throwable ignored) {
		}
		// The class lock plus the null check means at most one reporter and one wrapping handler
		// are installed per process.
		synchronized (ExitReporter.class) {
			if (Build.VERSION.SDK_INT >= 30 && ExitReporter.instance == null) {
				try {
					ExitReporter reporter = new ExitReporter(this);
					ExitReporter.instance = reporter;
					var defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
					// The previous default handler is passed into the wrapper rather than dropped.
					Thread.setDefaultUncaughtExceptionHandler(new ExitUncaughtHandler(reporter, defaultHandler));
					ScheduledExecutorService exec = ExitReporter.executor;
					ExitReporter instance = ExitReporter.instance;
					WorkerTask task = new WorkerTask(instance, 0);
					exec.execute(task);
				} catch (Throwable ignored) {
				}
			}
		}
		this.registerActivityLifecycleCallbacks(new ActivityTracker());
		this.registerActivityLifecycleCallbacks(new UpdateGateCallbacks());
	}

}
