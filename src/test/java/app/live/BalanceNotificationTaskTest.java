package app.live;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import com.obtaza.ailive.AssistantForegroundService;
import com.obtaza.ailive.LiveServiceTest;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** S5: the stand-in's balance_low (under 300 s left), answered to a heartbeat, raises the balance notification. */
public class BalanceNotificationTaskTest extends LiveServiceTest {
    @Test
    public void lowBalanceIsNotified() throws Exception {
        AssistantForegroundService service = startLive(liveSession(200)).get();
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        await(() -> {
            // The heartbeat goes out every 5 s.
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            return shadowOf(manager).getNotification(4203) != null;
        });
        Notification balance = shadowOf(manager).getNotification(4203);
        assertEquals("assistant-balance", balance.getChannelId());
        assertEquals(service.getString(2131887881), String.valueOf(balance.extras.getCharSequence(Notification.EXTRA_TEXT)));
    }
}
