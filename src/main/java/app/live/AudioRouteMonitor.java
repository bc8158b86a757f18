/*
 * Samples the current audio output into a snapshot: the routed device category, stream volume and
 * mute, queue pause and focus ducking. It derives a desired state code from that snapshot and
 * commits the state only after it has held for three seconds. Each probe has its own try, so a
 * failing platform call only leaves its own value null. The routing comes from the foreground
 * service held in the owner's secondary, and the AudioManager from its primary. Callers poll
 * sample, and the returned AudioSample carries the raw state, the committed state and whether this
 * call committed a change.
 */
package app.live;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioRouting;
import android.os.Build;
import android.os.SystemClock;

import app.common.ItemFactory;
import com.obtaza.ailive.AssistantForegroundService;

public final class AudioRouteMonitor {
    public static volatile int lastState = 1;

    /**
     * Last known route category; it keeps its value whenever the current routing cannot be read.
     */
    public String routeName;

    /**
     * Snapshot belonging to the committed state; it is refreshed whenever the desired state
     * matches the committed one.
     */
    public SessionTask2 state;

    /**
     * Most recent snapshot, whatever its state.
     */
    public SessionTask2 snapshot;

    public boolean alertActive;

    /**
     * Latest desired code; stateSince holds the elapsed-realtime time it first appeared, and a new
     * code restarts the three-second hold.
     */
    public int stateCode;

    public long stateSince;

    /**
     * Starts at 0, which sample never produces, so even the first state has to wait out the hold
     * before it is committed.
     */
    public int committedState;

    public final DraftRecoveryStore owner;

    public AudioRouteMonitor(DraftRecoveryStore owner, ItemFactory parent) {
        this.owner = owner;
    }

    /**
     * Synchronized so that concurrent callers cannot interleave updates of the hold fields.
     */
    public final synchronized AudioSample sample() {
        long now = SystemClock.elapsedRealtime();
        Boolean focusState = null;
        Integer routedType;
        try {
            PlatformEventRelay relay = (PlatformEventRelay) this.owner.secondary;
            AudioRouting routing;
            // Below API 28 routing is never queried, so the route name keeps its earlier value.
            if (Build.VERSION.SDK_INT < 28) {
                routing = null;
            } else {
                AudioEngine engine = relay.service.audioEngine;
                if (engine == null) {
                    routing = null;
                } else {
                    // The current player's routing is preferred, with the service's output routing
                    // as the fallback.
                    routing = engine.getCurrentPlayer();
                }
                if (routing == null) {
                    routing = relay.service.outputRouting;
                }
            }
            if (routing != null) {
                AudioDeviceInfo routedDevice = routing.getRoutedDevice();
                if (routedDevice != null) {
                    routedType = routedDevice.getType();
                } else {
                    routedType = null;
                }
            } else {
                routedType = null;
            }
        } catch (Throwable throwable) {
            routedType = null;
        }
        // Platform device type numbers are grouped into coarse names; any type not listed maps to
        // "other".
        if (routedType != null) {
            String routeNameStr;
            switch (routedType) {
                case 1:
                    routeNameStr = "earpiece";
                    break;
                case 2:
                case 24:
                    routeNameStr = "speaker";
                    break;
                case 3:
                case 4:
                case 5:
                case 19:
                    routeNameStr = "wired";
                    break;
                case 7:
                case 8:
                case 23:
                case 26:
                case 27:
                case 30:
                    routeNameStr = "bluetooth";
                    break;
                case 9:
                case 10:
                case 29:
                    routeNameStr = "hdmi";
                    break;
                case 11:
                case 12:
                case 22:
                    routeNameStr = "usb";
                    break;
                default:
                    routeNameStr = "other";
                    break;
            }
            this.routeName = routeNameStr;
        }

        Integer streamVolume;
        try {
            AudioManager audioManager = (AudioManager) this.owner.primary;
            if (audioManager == null) {
                streamVolume = null;
            } else {
                streamVolume = audioManager.getStreamVolume(3);
            }
        } catch (Throwable throwable) {
            streamVolume = null;
        }

        Integer minVolume;
        try {
            AudioManager audioManager = (AudioManager) this.owner.primary;
            // The minimum-volume query needs API 28; on older devices the value is null and left
            // to computePercent.
            if (audioManager == null || Build.VERSION.SDK_INT < 28) {
                minVolume = null;
            } else {
                minVolume = audioManager.getStreamMinVolume(3);
            }
        } catch (Throwable throwable) {
            minVolume = null;
        }

        Integer maxVolume;
        try {
            AudioManager audioManager = (AudioManager) this.owner.primary;
            if (audioManager == null) {
                maxVolume = null;
            } else {
                maxVolume = audioManager.getStreamMaxVolume(3);
            }
        } catch (Throwable throwable) {
            maxVolume = null;
        }

        Integer volumePercent = LiveHelpers.computePercent(streamVolume, minVolume, maxVolume);

        Boolean muted;
        try {
            AudioManager audioManager = (AudioManager) this.owner.primary;
            if (audioManager == null) {
                muted = null;
            } else {
                muted = audioManager.isStreamMute(3);
            }
        } catch (Throwable throwable) {
            muted = null;
        }

        String currentRoute = this.routeName;

        Boolean queueState = null;
        try {
            AssistantForegroundService service = ((PlatformEventRelay) this.owner.secondary).service;
            long[] notificationReportCapacity = AssistantForegroundService.DELAYS_MS;
            AudioQueue queue = service.audioQueue;
            // A missing queue counts as not paused, and a failed read leaves null, which is also
            // treated as not paused.
            queueState = queue != null && queue.paused;
        } catch (Throwable throwable) {
        }
        boolean paused = Boolean.TRUE.equals(queueState);

        try {
            AssistantForegroundService service = ((PlatformEventRelay) this.owner.secondary).service;
            long[] notificationReportCapacity = AssistantForegroundService.DELAYS_MS;
            AudioFocusHolder holder = service.focusHolder;
            // Counts as interrupted only when the focus holder is both ducked and active.
            focusState = holder != null && holder.ducked && holder.active;
        } catch (Throwable throwable) {
        }
        boolean audioInterrupted = Boolean.TRUE.equals(focusState);

        SessionTask2 snapshot = new SessionTask2(volumePercent, muted, currentRoute, paused, audioInterrupted);
        this.snapshot = snapshot;

        // Codes: 2 when the queue is paused, 3 when focus is ducked and active, 4 when muted or at
        // zero volume, 5 when volume is above zero, and 1 otherwise, such as an unknown percent.
        // Pause outranks interruption, and interruption outranks volume.
        int desiredState = 3;
        if (paused) {
            desiredState = 2;
        } else if (!audioInterrupted) {
            if (!Boolean.TRUE.equals(muted) && (volumePercent == null || volumePercent.intValue() != 0)) {
                if (volumePercent != null && volumePercent.intValue() > 0) {
                    desiredState = 5;
                } else {
                    desiredState = 1;
                }
            } else {
                desiredState = 4;
            }
        }

        // Example: the desired code turns to 4 at time 10000. A sample at 11000 keeps the old
        // committed state; one at 13000 or later commits 4 and reports changed.
        if (desiredState != this.stateCode) {
            this.stateCode = desiredState;
            this.stateSince = now;
        }

        boolean changed = false;
        if (desiredState == this.committedState) {
            this.state = snapshot;
        } else if (now - this.stateSince >= 3000L) {
            this.committedState = desiredState;
            this.state = snapshot;
            changed = true;
        }

        return new AudioSample(desiredState, this.committedState, changed);
    }
}
