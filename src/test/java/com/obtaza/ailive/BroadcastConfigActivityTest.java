package com.obtaza.ailive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.live.ChannelConfig;
import app.live.InteractionSession;
import app.live.RuntimeStore;
import app.live.TaskRunnable;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Go-live configuration as MainActivity.startPreparedSlot opens it, and the start. */
public class BroadcastConfigActivityTest extends GoLiveScreens {
    @Test
    public void aPaidStartResolvesTheRoomAndStartsTheServiceWithTheCreatedSession() throws Exception {
        BroadcastConfigActivity config = openConfig(true);
        chooseHostVoice(config, "catalog-female-v1", "知性女声");
        assertTrue(config.findViewById(R.id.bc_start).isEnabled());
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        app.clearStartedServices();
        ((EditText) config.findViewById(R.id.bc_room_link)).setText("https://live.douyin.com/abc123");
        config.findViewById(R.id.bc_start).performClick();
        await(() -> Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null
                || !config.submitting);
        Intent service = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(((TextView) config.findViewById(R.id.bc_status)).getText().toString(), service);
        assertEquals("com.obtaza.ailive.action.START", service.getAction());
        assertEquals(AssistantForegroundService.class.getName(), service.getComponent().getClassName());
        assertEquals("https://live.douyin.com/abc123", service.getStringExtra("live_url"));
        assertEquals(slot, service.getStringExtra("live_slot_id"));
        assertEquals("catalog-female-v1", service.getStringExtra("host_voice_profile_version_id"));
        JSONObject session = call("GET", "api/sessions/" + service.getStringExtra("precreated_session_id"), token, null);
        assertEquals(service.getStringExtra("live_script_run_id"), session.getString("runId"));
        assertTrue(config.isFinishing());
    }

    @Test
    public void anUnpaidAccountIsRefusedWithItsReasonsAndNoSessionIsCreated() throws Exception {
        BroadcastConfigActivity config = openConfig(false);
        chooseHostVoice(config, "catalog-male-v1", "沉稳男声");
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        ((EditText) config.findViewById(R.id.bc_room_link)).setText("https://live.douyin.com/abc123");
        config.findViewById(R.id.bc_start).performClick();
        await(() -> !config.submitting);
        String status = ((TextView) config.findViewById(R.id.bc_status)).getText().toString();
        assertTrue(status, status.contains("account_unusable"));
        assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertFalse(config.isFinishing());
        assertEquals(0, call("GET", "api/merchants/" + merchant + "/live-sessions", token, null).getJSONArray("items").length());
    }

    @Test
    public void aStartWaitsForSettingsWritesAndARunRefusedMeanwhileShowsWhyAndStartsNothing() throws Exception {
        BroadcastConfigActivity config = openConfig(true);
        chooseHostVoice(config, "catalog-female-v1", "知性女声");
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        ((EditText) config.findViewById(R.id.bc_room_link)).setText("https://live.douyin.com/abc123");
        // An interaction-settings write in flight, counted as SelectionClickListener counts it.
        InteractionSession settings = config.interactionSession;
        synchronized (settings.lock) {
            settings.inFlight++;
        }
        config.findViewById(R.id.bc_start).performClick();
        // The start passed its eligibility check and waits for the write; the live time runs out meanwhile.
        await(() -> Thread.getAllStackTraces().entrySet().stream().anyMatch(e -> e.getKey().getState() == Thread.State.TIMED_WAITING
                && Arrays.stream(e.getValue()).anyMatch(frame -> frame.getClassName().equals(TaskRunnable.class.getName()))));
        grant(PHONE, 0, -3600);
        settings.releaseSlot();
        await(() -> !config.submitting);
        String status = ((TextView) config.findViewById(R.id.bc_status)).getText().toString();
        assertTrue(status, status.contains("直播时长不足"));
        assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertFalse(config.isFinishing());
        assertTrue(config.findViewById(R.id.bc_start).isEnabled());
    }

    @Test
    public void aShareLinkThatCannotBeVerifiedAsksBeforeStarting() throws Exception {
        BroadcastConfigActivity config = openConfig(true);
        chooseHostVoice(config, "catalog-female-v1", "知性女声");
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        ((EditText) config.findViewById(R.id.bc_room_link)).setText("https://v.douyin.com/iRk42a/");
        config.findViewById(R.id.bc_start).performClick();
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                || Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null || !config.submitting);
        assertNotNull(((TextView) config.findViewById(R.id.bc_status)).getText().toString(), ShadowDialog.getLatestDialog());
        assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // The streamer starts with the link anyway.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        assertEquals("https://v.douyin.com/iRk42a/",
                Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getStringExtra("live_url"));
    }

    @Test
    public void theHostVoicePreviewPlaysTheServersAudioAndAFailedPreviewSaysWhy() throws Exception {
        BroadcastConfigActivity config = openConfig(true);
        chooseHostVoice(config, "catalog-female-v1", "知性女声");
        AtomicInteger played = new AtomicInteger();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
        config.findViewById(R.id.bc_host_voice_preview).performClick();
        await(() -> played.get() > 0);
        call("POST", "api/auth/logout", token, "{}");
        config.findViewById(R.id.bc_host_voice_preview).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("登录已失效"));
    }

    @Test
    public void whileALiveRunsTheScreenReadsItsStateAgainEachSecond() throws Exception {
        BroadcastConfigActivity config = openConfig(true);
        chooseHostVoice(config, "catalog-female-v1", "知性女声");
        RuntimeStore store = new RuntimeStore(config);
        store.saveRuntime(new ChannelConfig("running", "直播助手运行中", "正在播报", true, "s-1", "", "", "", "", false), false);
        RuntimeStore.broadcastRuntimeUpdated(config);
        await(() -> !config.findViewById(R.id.bc_start).isEnabled());
        // The live ends; this screen hears of it from no broadcast but from its next read.
        store.saveRuntime(new ChannelConfig("stopped", "已停止", "", false), false);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(config.findViewById(R.id.bc_start).isEnabled());
    }

    @Test
    public void aRunningLiveCanBeEndedNowAfterASecondConfirmation() throws Exception {
        BroadcastConfigActivity first = openConfig(true);
        chooseHostVoice(first, "catalog-female-v1", "知性女声");
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        ((EditText) first.findViewById(R.id.bc_room_link)).setText("https://live.douyin.com/abc123");
        first.findViewById(R.id.bc_start).performClick();
        await(() -> Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        String sessionId = started.getStringExtra("precreated_session_id");
        BroadcastConfigActivity config = launch(BroadcastConfigActivity.class, first.getIntent());
        // The service keeps the running session in its recovery record once the session is ready.
        app.live.LiveHelpers.saveLiveSessionRecovery(config, new app.live.RecoverySession(sessionId, "device-1", config.backendUrl, "", token,
                "douyin", "", "", 0L, 0L, System.currentTimeMillis(), null));
        new RuntimeStore(config).saveRuntime(new ChannelConfig("running", "直播助手运行中", "正在播报", true, "", "", "", "", "", false, "",
                System.currentTimeMillis() - 60000L, 0L, "", false, 0L, "", false, 0L, false, ""), false);
        RuntimeStore.broadcastRuntimeUpdated(config);
        await(() -> config.findViewById(R.id.bc_live_time).getVisibility() == android.view.View.VISIBLE);
        config.findViewById(R.id.bc_live_time).performClick();
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(config.activeDialog);
        config.findViewById(R.id.bc_live_time).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse("stopped".equals(call("GET", "api/sessions/" + sessionId, token, null).getString("status")));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> "本场直播已结束".equals(((TextView) config.findViewById(R.id.bc_status)).getText().toString()));
        assertEquals("stopped", call("GET", "api/sessions/" + sessionId, token, null).getString("status"));
    }

    @Test
    public void aVoiceThatTheServerRefusesToSaveIsRolledBack() throws Exception {
        BroadcastConfigActivity config = openConfig(true);
        call("DELETE", "api/merchants/" + merchant + "/live-slots/" + slot, token, null);
        config.findViewById(R.id.bc_host_voice).performClick();
        Intent picker = Shadows.shadowOf(config).getNextStartedActivityForResult().intent;
        Shadows.shadowOf(config).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .putExtra("voiceSelectionResultVersionId", "catalog-female-v1").putExtra("voiceSelectionResultRole", "host"));
        await(() -> config.pendingRevision == -1L);
        assertFalse(config.hostVoiceSet);
        assertFalse(config.findViewById(R.id.bc_start).isEnabled());
        assertFalse(((TextView) config.findViewById(R.id.bc_status)).getText().toString().isEmpty());
        // With the backend out of reach a save ends unsaved, and the next one is taken up again.
        backend.stop();
        for (int attempt = 0; attempt < 2; attempt++) {
            config.findViewById(R.id.bc_host_voice).performClick();
            picker = Shadows.shadowOf(config).getNextStartedActivityForResult().intent;
            Shadows.shadowOf(config).receiveResult(picker, Activity.RESULT_OK, new Intent()
                    .putExtra("voiceSelectionResultVersionId", "catalog-female-v1").putExtra("voiceSelectionResultRole", "host"));
            assertNotEquals(-1L, config.pendingRevision);
            await(() -> config.pendingRevision == -1L);
        }
        assertFalse(config.hostVoiceSet);
    }
}
