/*
 * Applies a loaded broadcast schedule to the config screen on the UI thread and redraws only the
 * parts whose state actually changed. It takes a snapshot of the displayed texts and flags, calls
 * applySchedule, compares the new values with the snapshot, then recomputes allLoaded and triggers
 * the matching render calls.
 */
package app.live;

import com.obtaza.ailive.BroadcastConfigActivity;

public final class BroadcastConfigTask3 implements Runnable {
    public final BroadcastConfigActivity activity;
    /**
     * Load generation that was current when this task was created. It is compared against
     * loadGeneration to discard stale results.
     */
    public final int generation;
    public final long startTimeMs;
    public final long endTimeMs;
    public final long intervalMs;
    public final ConnectionInfo schedule;

    public BroadcastConfigTask3(
            BroadcastConfigActivity activity,
            int generation,
            long startTimeMs,
            long endTimeMs,
            long intervalMs,
            ConnectionInfo schedule
    ) {
        this.activity = activity;
        this.generation = generation;
        this.startTimeMs = startTimeMs;
        this.endTimeMs = endTimeMs;
        this.intervalMs = intervalMs;
        this.schedule = schedule;
    }

    @Override
    public final void run() {
        int i = BroadcastConfigActivity.DEFAULT_MODE;
        BroadcastConfigActivity broadcastConfigActivity = this.activity;
        // Stale results are dropped, both after a newer load has bumped loadGeneration and once
        // the activity is going away.
        if (broadcastConfigActivity.isFinishing() || broadcastConfigActivity.isDestroyed() || this.generation != broadcastConfigActivity.loadGeneration) {
            return;
        }
        // Values are captured before applySchedule so the changes it makes can be detected
        // afterwards.
        String oldTimer = broadcastConfigActivity.timerText;
        String oldDate = broadcastConfigActivity.dateText;
        String oldTime = broadcastConfigActivity.timeText;
        boolean oldQueueReady = broadcastConfigActivity.queueReady;
        boolean oldShowPending = broadcastConfigActivity.showPending;
        boolean oldRestartInProgress = broadcastConfigActivity.restartInProgress;
        int oldCount = broadcastConfigActivity.itemCount;
        boolean scheduleApplied = broadcastConfigActivity.applySchedule(this.startTimeMs, this.endTimeMs, this.intervalMs, this.schedule);
        boolean datetimeChanged;
        if (scheduleApplied) {
            // True when the timer, date or time text differs from its snapshot. The true ^ (...)
            // form is just a negation of "timer and date unchanged".
            datetimeChanged = (true ^ (oldTimer.equals(broadcastConfigActivity.timerText) && oldDate.equals(broadcastConfigActivity.dateText))) || !oldTime.equals(broadcastConfigActivity.timeText);
        } else {
            datetimeChanged = false;
        }
        // Uses allLoaded from before the recomputation on the next line. If the screen was not
        // fully loaded yet, the status and buttons are always re-rendered.
        boolean uiUnchanged = !datetimeChanged && broadcastConfigActivity.allLoaded && broadcastConfigActivity.queueReady == oldQueueReady && broadcastConfigActivity.showPending == oldShowPending && broadcastConfigActivity.restartInProgress == oldRestartInProgress && broadcastConfigActivity.itemCount == oldCount;
        // The screen counts as loaded only once the config, schedule and status parts have all
        // arrived.
        broadcastConfigActivity.allLoaded = broadcastConfigActivity.configLoaded && broadcastConfigActivity.scheduleLoaded && broadcastConfigActivity.statusLoaded;
        broadcastConfigActivity.updateLoadingViews();
        // The schedule is redrawn whenever applySchedule reports a change, even when the date and
        // time texts stayed the same.
        if (scheduleApplied) {
            broadcastConfigActivity.renderSchedule();
        }
        if (datetimeChanged) {
            broadcastConfigActivity.renderDateTime();
            broadcastConfigActivity.updateDateTimeControls();
        }
        if (!uiUnchanged) {
            broadcastConfigActivity.renderStatus();
            broadcastConfigActivity.updateActionButtons();
        }
    }
}
