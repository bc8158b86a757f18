package app.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.media.AudioManager;
import android.os.SystemClock;
import android.os.Vibrator;

import com.obtaza.ailive.AssistantForegroundService;
import com.obtaza.ailive.LiveServiceTest;
import com.obtaza.ailive.R;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

/** Media volume at 0 while live raises the sound alert on the overlay and as a notification; sound back clears it. */
public class AudioRouteMonitorTest extends LiveServiceTest {
    @Test
    public void zeroVolumeWhileLiveAlertsAndSoundBackClears() throws Exception {
        AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 8, 0);
        ServiceController<AssistantForegroundService> controller = startLive(liveSession(3600));
        AssistantForegroundService service = controller.get();
        ShadowSettings.setCanDrawOverlays(true);
        OverlayControllerTest.sync(controller, true);
        await(() -> service.soundMonitor != null && service.overlay != null && service.overlay.titleView != null);

        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        // The state holds 3 s before it counts, then 10 s of silence raise the alert.
        liveFor(service, () -> service.shownAlert == 2);
        assertEquals(service.getString(R.string.bc_volume_muted_warning), service.overlay.titleView.getText().toString());
        Notification alert = shadowOf(notifications).getNotification(AssistantForegroundService.SOUND_ALERT_NOTIFICATION_ID);
        assertEquals(service.getString(R.string.bc_volume_muted_warning), alert.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(200L, shadowOf(RuntimeEnvironment.getApplication().getSystemService(Vibrator.class)).getMilliseconds());

        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 8, 0);
        liveFor(service, () -> service.shownAlert == 1);
        assertEquals(service.getString(R.string.assistant_status_running), service.overlay.titleView.getText().toString());
        assertNull(shadowOf(notifications).getNotification(AssistantForegroundService.SOUND_ALERT_NOTIFICATION_ID));
    }

    /** Lets the live session's clock run a second at a time (at most 20 s), its heartbeats answered, until the condition holds. */
    static void liveFor(AssistantForegroundService service, BooleanSupplier condition) {
        for (int i = 0; i < 20 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            await(() -> SystemClock.elapsedRealtime() - service.lastDownlinkAt < 6000);
        }
        assertTrue(condition.getAsBoolean());
    }
}
