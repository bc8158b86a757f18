package app.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.obtaza.ailive.AssistantForegroundService;
import com.obtaza.ailive.LiveServiceTest;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystemClock;

/** SYNC_OVERLAY shows the floating overlay over a live session and takes it away when the permission goes; without it the live runs on. */
public class OverlayControllerTest extends LiveServiceTest {
    static void sync(ServiceController<AssistantForegroundService> controller, boolean granted) {
        controller.withIntent(new Intent(controller.get(), AssistantForegroundService.class)
                .setAction(AssistantForegroundService.ACTION_SYNC_OVERLAY).putExtra("overlay_granted", granted)).startCommand(0, 2);
    }

    @Test
    public void overlayFollowsThePermission() throws Exception {
        ServiceController<AssistantForegroundService> controller = startLive(liveSession(3600));
        AssistantForegroundService service = controller.get();
        ShadowSettings.setCanDrawOverlays(true);
        sync(controller, true);
        await(() -> service.overlay != null && service.overlay.attachedView.get() != null);
        // The overlay's pause button asks the service to pause the output.
        service.overlay.toggleButton.performClick();
        assertEquals(AssistantForegroundService.ACTION_PAUSE_PLAYBACK,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        OverlayController shown = service.overlay;
        sync(controller, false);
        assertNull(service.overlay);
        assertNull(shown.attachedView.get());
    }

    @Test
    public void withoutThePermissionTheLiveAnswersAndTheLooperGoesIdle() throws Exception {
        String id = liveSession(3600);
        // The go-live screen always sends overlay_granted; this device has not granted the permission.
        ShadowSettings.setCanDrawOverlays(false);
        AssistantForegroundService service = startLive(id, "douyin", new Intent().putExtra("overlay_granted", true)).get();
        String answer = call("POST", "test-only/comment", null, "{\"sessionId\":\"" + id + "\",\"userName\":\"小王\",\"content\":\"多少钱\"}")
                .getString("audioEventId");
        // Played to the end.
        await(() -> {
            ShadowSystemClock.advanceBy(Duration.ofMillis(50));
            return JobState.COMPLETED.equals(((Map<?, ?>) service.receiptQueue.recentStatuses).get(answer));
        });
        // The refresh found the permission missing: the overlay is gone and nothing is queued again and again.
        await(() -> service.overlay == null);
        assertTrue(settles());
    }

    @Test
    public void aDraggedOverlayStaysWhereItWasLeftAndShowsThereAgain() throws Exception {
        ServiceController<AssistantForegroundService> controller = startLive(liveSession(3600));
        AssistantForegroundService service = controller.get();
        ShadowSettings.setCanDrawOverlays(true);
        sync(controller, true);
        await(() -> service.overlay != null && service.overlay.attachedView.get() != null);
        View handle = service.overlay.dragHandle;
        int y = service.overlay.layoutParams.y + 120;
        long now = SystemClock.uptimeMillis();
        for (int[] step : new int[][] {{MotionEvent.ACTION_DOWN, 100}, {MotionEvent.ACTION_MOVE, 220}, {MotionEvent.ACTION_UP, 220}}) {
            handle.dispatchTouchEvent(MotionEvent.obtain(now, now, step[0], 100, step[1], 0));
        }
        assertTrue(settles());
        assertEquals(y, service.overlay.layoutParams.y);
        // Shown again, the overlay reads the saved place back.
        sync(controller, false);
        sync(controller, true);
        await(() -> service.overlay != null && service.overlay.attachedView.get() != null);
        assertTrue(settles());
        assertEquals(y, service.overlay.layoutParams.y);
    }
}
