package app.live;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.obtaza.ailive.AssistantForegroundService;
import com.obtaza.ailive.LiveServiceTest;

import org.junit.Test;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/** The end of a live session uploads its playback diagnostics pack, which the backend keeps. */
public class PlaybackDiagnosticsTest extends LiveServiceTest {
    static boolean logged(String text) {
        return ShadowLog.getLogsForTag("PlaybackDiagnostics").stream().anyMatch(item -> item.msg.contains(text));
    }

    @Test
    public void sessionEndSendsThePack() throws Exception {
        String id = liveSession(3600);
        ServiceController<AssistantForegroundService> controller = startLive(id);
        controller.withIntent(new Intent(controller.get(), AssistantForegroundService.class)
                .setAction(AssistantForegroundService.ACTION_STOP).putExtra("finish_choice", "immediate")).startCommand(0, 2);
        await(() -> logged("trigger=session_end"));
        assertTrue(ShadowLog.getLogsForTag("PlaybackDiagnostics").toString(), logged("playback_diagnostics_sent trigger=session_end"));
        assertTrue(call("POST", "test-only/playback-diagnostics", null, "{\"sessionId\":\"" + id + "\"}").toString()
                .contains("\"trigger\":\"session_end\""));
    }
}
