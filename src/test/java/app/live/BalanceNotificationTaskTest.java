package app.live;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import com.obtaza.ailive.AssistantForegroundService;
import com.obtaza.ailive.LiveServiceTest;
import com.obtaza.ailive.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The stand-in's balance_low (under 300 s left), answered to a heartbeat, raises the balance notification
 * with the frame's message; a balance_exhausted frame replaces it with its own text.
 */
public class BalanceNotificationTaskTest extends LiveServiceTest {
    @Test
    public void eachBalanceFrameIsNotifiedWithItsOwnText() throws Exception {
        String id = liveSession(200);
        AssistantForegroundService service = startLive(id).get();
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // The heartbeat goes out every 4 s of real time; the looper's clock is left still so the link never looks silent.
        await(() -> shadowOf(manager).getNotification(4203) != null);
        Notification balance = shadowOf(manager).getNotification(4203);
        assertEquals("assistant-balance", balance.getChannelId());
        // The stand-in's balance_low says its level, "low".
        assertEquals("low", text(balance));
        call("POST", "test-only/frame", null, new JSONObject().put("sessionId", id).put("frame", new JSONObject()
                .put("type", "balance_exhausted").put("autoStopAfterSeconds", 30)).toString());
        String exhausted = service.getString(R.string.status_card_balance_title) + "，" + service.getString(R.string.overlay_finishing_seconds, 30);
        await(() -> exhausted.equals(text(shadowOf(manager).getNotification(4203))));
    }

    static String text(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
