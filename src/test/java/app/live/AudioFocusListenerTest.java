package app.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;

import com.obtaza.ailive.AssistantForegroundService;
import com.obtaza.ailive.LiveServiceTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** A transient audio-focus loss pauses the reply being spoken, the regained focus resumes it, a lasting loss ends it. */
public class AudioFocusListenerTest extends LiveServiceTest {
    @Test
    public void focusLossPausesAndGainResumes() throws Exception {
        String id = liveSession(3600);
        AssistantForegroundService service = startLive(id).get();
        // A long reply, so that it still plays when the focus changes.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        call("POST", "test-only/comment", null, "{\"sessionId\":\"" + id + "\",\"userName\":\"小李\",\"content\":\"有优惠吗\"}");
        await(() -> service.mediaPlayer != null && service.mediaPlayer.isPlaying());
        AudioManager manager = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        AudioManager.OnAudioFocusChangeListener listener = shadowOf(manager).getLastAudioFocusRequest().listener;
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(service.mediaPlayer.isPlaying());
        // The paused status names the comment's platform and viewer, and the comment itself.
        assertEquals("douyin · 小李", service.currentStatus.token);
        assertEquals("有优惠吗", service.currentStatus.path);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.mediaPlayer.isPlaying());
        // A permanent loss ends the reply as failed.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertNull(service.mediaPlayer);
        assertTrue(((java.util.Map<?, ?>) service.receiptQueue.recentStatuses).containsValue(JobState.FAILED));
    }
}
