package com.obtaza.ailive;

import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import testing.AppTest;

/** Tests of the live assistant: a paid account, a session on the stand-in and the service started on it. */
public abstract class LiveServiceTest extends AppTest {
    public static final String PHONE = "13800002001", PASSWORD = "secret1";
    public String token;
    final java.util.List<ServiceController<AssistantForegroundService>> started = new java.util.ArrayList<>();

    /** Ends the services as the process would, and clears the process-wide state they leave for the next test. */
    @org.junit.After
    public void endServices() {
        for (ServiceController<AssistantForegroundService> controller : started) {
            if (controller.get().workExecutor != null && !controller.get().workExecutor.isShutdown()) controller.destroy();
        }
        app.live.RuntimeStore.current = null;
        app.live.RuntimeStore.lastDialogToken = "";
        app.live.PlaybackDiagnostics.client = null;
        app.live.PlaybackDiagnostics.EVENTS.setSessionId("");
    }
    /** A signed-in, paid account with a session created on the stand-in, as go-live leaves it. */
    public String liveSession(long seconds) throws Exception {
        register(PHONE, PASSWORD);
        grant(PHONE, 30, seconds);
        signIn(PHONE, PASSWORD);
        token = call("POST", "api/auth/login", null, "{\"username\":\"" + PHONE + "\",\"password\":\"" + PASSWORD + "\"}").getString("token");
        return call("POST", "api/sessions", token, "{}").getString("id");
    }

    public ServiceController<AssistantForegroundService> startLive(String sessionId) {
        return startLive(sessionId, "douyin");
    }

    public ServiceController<AssistantForegroundService> startLive(String sessionId, String platform) {
        return startLive(sessionId, platform, new Intent());
    }

    /** Started with more of the extras the go-live screen's launcher sends (LiveServiceLauncher.start). */
    public ServiceController<AssistantForegroundService> startLive(String sessionId, String platform, Intent extras) {
        // The device's decoder: each downloaded WAV plays for 300 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        Intent start = AssistantForegroundService.startIntent(RuntimeEnvironment.getApplication()).putExtras(extras)
                .putExtra("backend_url", url()).putExtra("live_platform", platform).putExtra("precreated_session_id", sessionId);
        ServiceController<AssistantForegroundService> controller =
                Robolectric.buildService(AssistantForegroundService.class, start).create().startCommand(0, 1);
        started.add(controller);
        AssistantForegroundService service = controller.get();
        await(() -> service.linkConnected && "running".equals(service.currentStatus.name));
        return controller;
    }

    public static void command(ServiceController<AssistantForegroundService> controller, String action) {
        controller.withIntent(new Intent(controller.get(), AssistantForegroundService.class).setAction(action)).startCommand(0, 2);
    }

}
