package com.obtaza.ailive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The backend's playback_control and audio_cancel frames, applied by the running service. */
public class PlaybackControlTest extends LiveServiceTest {
    @Test
    public void pauseControlHoldsTheOutputAndIsAcknowledged() throws Exception {
        String id = liveSession(3600);
        AssistantForegroundService service = startLive(id).get();
        comment(id, "多少钱");
        await(() -> service.mediaPlayer != null && service.mediaPlayer.isPlaying());

        push(id, "{\"type\":\"playback_control\",\"action\":\"pause\",\"controlSeq\":7,\"reasonCode\":\"operator_pause\"}");
        await(() -> applied(id).length() == 1);
        JSONObject ack = applied(id).getJSONObject(0);
        assertEquals(7, ack.getLong("controlSeq"));
        assertEquals("pause", ack.getString("action"));
        assertTrue(service.paused);
        assertFalse(service.mediaPlayer.isPlaying());
        // While the output is held the own queue turns a new reply away.
        String held = comment(id, "还有吗");
        await(() -> app.live.JobState.SKIPPED.equals(((Map<?, ?>) service.receiptQueue.recentStatuses).get(held)));
        assertTrue(service.audioQueue.queue.isEmpty());
    }

    @Test
    public void clearKeepsAudioAfterTheWatermarkAndCancelRemovesTheNamedEvent() throws Exception {
        String id = liveSession(3600);
        AssistantForegroundService service = startLive(id).get();
        // A long reply (deliverySeq 1) plays while the next two (2 and 3) wait in the own queue.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        String first = comment(id, "一");
        await(() -> service.mediaPlayer != null && service.mediaPlayer.isPlaying());
        String second = comment(id, "二"), third = comment(id, "三");
        await(() -> service.audioQueue.queue.size() == 2);

        push(id, "{\"type\":\"playback_control\",\"action\":\"clear_all\",\"controlSeq\":2,\"deliveryWatermark\":2}");
        await(() -> applied(id).length() == 1);
        // The reply playing and the second are gone; the third, delivered after the watermark, is next.
        await(() -> service.currentTrack != null && third.equals(service.currentTrack.playId));

        push(id, "{\"type\":\"audio_cancel\",\"audioEventId\":\"" + third + "\",\"reasonCode\":\"comment_withdrawn\"}");
        await(() -> service.currentTrack == null);
        Map<?, ?> states = (Map<?, ?>) service.receiptQueue.recentStatuses;
        assertEquals(app.live.JobState.SKIPPED, states.get(first));
        assertEquals(app.live.JobState.CANCELLED, states.get(second));
        assertEquals(app.live.JobState.SKIPPED, states.get(third));
    }

    String comment(String sessionId, String content) throws Exception {
        return call("POST", "test-only/comment", null, new JSONObject().put("sessionId", sessionId).put("userName", "小王")
                .put("content", content).toString()).getString("audioEventId");
    }

    void push(String sessionId, String frame) throws Exception {
        call("POST", "test-only/frame", null, new JSONObject().put("sessionId", sessionId).put("frame", new JSONObject(frame)).toString());
    }

    JSONArray applied(String sessionId) {
        try {
            return call("POST", "test-only/frame", null, new JSONObject().put("sessionId", sessionId).toString()).getJSONArray("controlsApplied");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
