package app.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.obtaza.ailive.AssistantForegroundService;
import com.obtaza.ailive.LiveServiceTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

/** S2: SYNC_OVERLAY shows the floating overlay over a live session and takes it away when the permission goes. */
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
}
