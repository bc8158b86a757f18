/*
 * Runs one follow-up action chosen by kind, each on its own target type. Kind 0 settles audio on
 * the assistant service, then drains the service's queued runnables if the session stamp still
 * matches. Kind 1 applies the result of an ignore-list policy update to the activity's selection.
 * Any other kind finishes a link import on the live slots fragment. The second constructor fixes
 * kind 1 and takes the Boolean payload before the flag.
 */
package app.live;

import android.content.ComponentCallbacks;
import android.media.MediaPlayer;

import com.obtaza.ailive.AssistantForegroundService;
import com.obtaza.ailive.IgnoreListActivity;
import com.obtaza.ailive.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;

public final class ActionRunnable3 implements Runnable {

    public final int kind;
    public final ComponentCallbacks target;
    /**
     * Meaning depends on kind: for 0 it asks for the LED pattern instead of a pause, for 1 it is
     * the selection value kept on failure, and for others it marks success.
     */
    public final boolean flag;
    public final Object payload;

    public ActionRunnable3(ComponentCallbacks target, boolean flag, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.flag = flag;
        this.payload = payload;
    }

    public ActionRunnable3(IgnoreListActivity target, Boolean payload, boolean flag) {
        this.kind = 1;
        this.target = target;
        this.payload = payload;
        this.flag = flag;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                AssistantForegroundService service = (AssistantForegroundService) this.target;
                boolean stop = this.flag;
                TimestampedFlag stamp = (TimestampedFlag) this.payload;
                // True only plays the LED pattern. False pauses a playing MediaPlayer and releases
                // audio focus when a focus holder exists.
                if (stop) {
                    service.playLedPattern();
                } else {
                    MediaPlayer player = service.mediaPlayer;
                    if (player != null) {
                        try {
                            if (player.isPlaying()) {
                                service.mediaPlayer.pause();
                            }
                            AudioFocusHolder focus = service.audioFocus;
                            if (focus != null) {
                                focus.abandonFocus();
                            }
                        } catch (IllegalStateException e) {
                            // A player in an illegal state falls back to the LED pattern instead
                            // of failing the run, and the queue is still checked below.
                            service.playLedPattern();
                        }
                    }
                }

                List queued;
                SessionState state = service.sessionState;
                // The lock covers the check and the drain together, so only a runnable whose stamp
                // matches lastTime takes the queue. Example: stamp 100 with lastTime 250 yields an
                // empty list and leaves the queue and active flag untouched.
                synchronized (state) {
                    if (state.active && state.lastTime == stamp.timestamp) {
                        // Copied and cleared under the lock, so the runnables below are submitted
                        // after the monitor is released.
                        queued = new ArrayList(state.items);
                        state.items.clear();
                        state.active = false;
                        state.lastTime = 0;
                    } else {
                        queued = Collections.emptyList();
                    }
                }

                for (Runnable runnable : (List<Runnable>) queued) {
                    if (runnable == null) {
                        continue;
                    }

                    try {
                        // A submission that throws, such as a rejection from a shut-down executor,
                        // is dropped so the remaining runnables are still submitted.
                        service.executor.execute(runnable);
                    } catch (RuntimeException ignored) {
                    }
                }
                return;
            }
            case 1: {
                IgnoreListActivity activity = (IgnoreListActivity) this.target;
                Boolean payload = (Boolean) this.payload;
                boolean value = this.flag;

                // Cleared before the null check on selection, so it resets even when no selection
                // exists.
                activity.policyUpdating = false;
                ChannelSelection selection = activity.selection;
                if (selection != null) {
                    EnumMap itemsByPlatform = selection.itemsByPlatform;
                    int maxCount = selection.maxCount;
                    // A null payload means the update failed: the new selection keeps the flag
                    // value and a sync-failure toast is shown. Otherwise the returned value is
                    // used. maxCount and itemsByPlatform carry over in both cases.
                    if (payload == null) {
                        activity.selection = new ChannelSelection(maxCount, value, itemsByPlatform);
                        activity.showToast(activity.getString(R.string.app_error_hotwords_sync_failed));
                    } else {
                        boolean selected = payload;
                        activity.selection = new ChannelSelection(maxCount, selected, itemsByPlatform);
                    }
                    // Redraws only after the new selection has been assigned, and only when a
                    // selection existed.
                    activity.bindContent();
                }
                return;
            }
            default: {
                LiveSlotsFragment fragment = (LiveSlotsFragment) this.target;
                boolean succeeded = this.flag;
                String url = (String) this.payload;

                // Cleared before branching. The slot refresh below is requested whether or not the
                // import succeeded.
                fragment.refreshRunning = false;
                if (succeeded) {
                    ActivityHelper.openLinkImportProgress(fragment.requireContext(), fragment.liveId, url);
                } else {
                    fragment.showToast(fragment.getString(R.string.live_manager_toast_import_failed));
                }
                fragment.requestSlotRefresh();
                return;
            }
        }
    }
}
