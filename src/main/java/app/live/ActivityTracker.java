package app.live;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts this process's started activities. Registered before UpdateGateCallbacks, so when a stop
 * reaches the gate, suppressStop already tells whether another screen of the app is still started
 * (a switch between screens or a configuration change) rather than the app leaving the foreground.
 */
public final class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    public static volatile boolean suppressStop;
    public int startedCount;

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedCount = Math.max(0, startedCount - 1);
        suppressStop = startedCount > 0 || activity.isChangingConfigurations();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
