package app.live;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.obtaza.ailive.AssistantForegroundService;
import com.obtaza.ailive.LiveServiceTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The runtime notification follows the live state and offers pause/resume; the alert notification. */
public class LiveHelpersTest extends LiveServiceTest {
    static Notification posted(int id) {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(id);
    }

    static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void runtimeNotificationShowsLiveAndPausedStates() throws Exception {
        ServiceController<AssistantForegroundService> controller = startLive(liveSession(3600));
        AssistantForegroundService service = controller.get();
        Notification live = posted(AssistantForegroundService.NOTIFICATION_ID);
        assertEquals("assistant-runtime", live.getChannelId());
        // A Douyin session reads its comments on the backend.
        assertEquals(service.getString(2131887652), text(live));
        Notification.Action toggle = live.actions[1];
        assertEquals(AssistantForegroundService.ACTION_PAUSE_PLAYBACK, shadowOf(toggle.actionIntent).getSavedIntent().getAction());
        // The notification's own pause button, as the user taps it.
        controller.withIntent(shadowOf(toggle.actionIntent).getSavedIntent()).startCommand(0, 2);
        Notification paused = posted(AssistantForegroundService.NOTIFICATION_ID);
        assertEquals(service.getString(2131887648), text(paused));
        assertEquals(AssistantForegroundService.ACTION_RESUME_PLAYBACK,
                shadowOf(paused.actions[1].actionIntent).getSavedIntent().getAction());
    }

    @Test
    public void sessionThatCannotStartRaisesTheAlert() throws Exception {
        liveSession(3600);
        Intent start = AssistantForegroundService.startIntent(RuntimeEnvironment.getApplication())
                .putExtra("backend_url", url()).putExtra("precreated_session_id", "s-unknown");
        AssistantForegroundService service = Robolectric.buildService(AssistantForegroundService.class, start).create().startCommand(0, 1).get();
        await(() -> posted(AssistantForegroundService.ALERT_NOTIFICATION_ID) != null);
        Notification alert = posted(AssistantForegroundService.ALERT_NOTIFICATION_ID);
        assertEquals("assistant-alert", alert.getChannelId());
        assertEquals("error", service.currentStatus.name);
        // A refused start (404, no network or warm-up marker) gets the generic start-failure text.
        assertEquals(service.getString(2131886890), text(alert));
    }
}
