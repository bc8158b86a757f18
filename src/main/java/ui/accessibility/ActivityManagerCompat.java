/*
 * Fetches at most 10 recent process exit records for the calling app's own package across all of
 * its processes, by passing a null package and pid 0.
 */
package ui.accessibility;

import android.app.ActivityManager;

import java.util.List;

public abstract class ActivityManagerCompat {
    public static List getProcessExitReasons(ActivityManager activityManager) {
        return activityManager.getHistoricalProcessExitReasons(null, 0, 10);
    }
}
