/*
 * Tracks one audio focus request for the service: the request, the GoLiveStartController that owns
 * it, and whether focus is active or ducked. abandonFocus clears all of that and hands the request
 * back to the AudioManager. The generation counter rises on every release, so code that saved an
 * earlier value can tell this focus is gone.
 */
package app.live;

import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Handler;

import com.obtaza.ailive.AssistantForegroundService;

public final class AudioFocusHolder {
    public final AudioManager audioManager;
    public final Handler handler;
    public AudioFocusRequest focusRequest;
    public GoLiveStartController owner;
    public long generation;
    public boolean active;
    public boolean ducked;

    public AudioFocusHolder(AssistantForegroundService service, Handler handler) {
        // getSystemService can return null, so abandonFocus checks audioManager before using it.
        this.audioManager = service.getSystemService(AudioManager.class);
        this.handler = handler;
    }

    public final void abandonFocus() {
        // The request is read and the fields are cleared first, so the holder is reset even when
        // there is no manager or no request to abandon.
        AudioFocusRequest request = this.focusRequest;
        this.focusRequest = null;
        this.owner = null;
        this.ducked = false;
        this.active = false;
        // Incremented on every call, even when nothing was held. Example: a value saved as 3 no
        // longer matches after one release.
        this.generation++;
        AudioManager audioManager = this.audioManager;
        if (audioManager != null && request != null) {
            audioManager.abandonAudioFocusRequest(request);
        }
    }
}
