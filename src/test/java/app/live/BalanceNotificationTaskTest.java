package app.live;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import com.obtaza.ailive.AssistantForegroundService;
import com.obtaza.ailive.LiveServiceTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** S5: the stand-in's balance_low (under 300 s left), answered to a heartbeat, raises the balance notification. */
public class BalanceNotificationTaskTest extends LiveServiceTest {
    @Test
    public void lowBalanceIsNotified() throws Exception {
        AssistantForegroundService service = startLive(liveSession(200)).get();
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // The heartbeat goes out every 4 s of real time; the looper's clock is left still so the link never looks silent.
        await(() -> shadowOf(manager).getNotification(4203) != null);
        Notification balance = shadowOf(manager).getNotification(4203);
        assertEquals("assistant-balance", balance.getChannelId());
        assertEquals(service.getString(2131887881), String.valueOf(balance.extras.getCharSequence(Notification.EXTRA_TEXT)));
    }
}
