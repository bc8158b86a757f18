/*
 * Forwards audio device add and remove callbacks to the foreground service's logger, labelled
 * added or removed, together with the affected devices.
 */
package app.live;

import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;

import com.obtaza.ailive.AssistantForegroundService;

public final class AudioDeviceMonitor extends AudioDeviceCallback {
    public final AssistantForegroundService service;

    public AudioDeviceMonitor(AssistantForegroundService service) {
        this.service = service;
    }

    @Override
    public final void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
        AssistantForegroundService.logAudioDevices(this.service, "added", addedDevices);
    }

    @Override
    public final void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
        AssistantForegroundService.logAudioDevices(this.service, "removed", removedDevices);
    }
}
