package com.obtaza.ailive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** S1: the backend's playback_control and audio_cancel frames, applied by the running service. */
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
    }

    @Test
    public void clearKeepsAudioAfterTheWatermarkAndCancelRemovesTheNamedEvent() throws Exception {
        String id = liveSession(3600);
        AssistantForegroundService service = startLive(id).get();
        push(id, "{\"type\":\"playback_control\",\"action\":\"pause\",\"controlSeq\":1}");
        await(() -> applied(id).length() == 1);
        // Delivered while paused, as deliverySeq 1, 2 and 3: they wait in the own queue.
        String first = comment(id, "一"), second = comment(id, "二"), third = comment(id, "三");
        await(() -> service.pendingTracks.size() == 3);

        push(id, "{\"type\":\"playback_control\",\"action\":\"clear_all\",\"controlSeq\":2,\"deliveryWatermark\":2}");
        await(() -> applied(id).length() == 2);
        assertEquals(1, service.pendingTracks.size());
        assertEquals(third, service.pendingTracks.peekFirst().playId);

        push(id, "{\"type\":\"audio_cancel\",\"audioEventId\":\"" + third + "\",\"reasonCode\":\"comment_withdrawn\"}");
        await(() -> service.pendingTracks.isEmpty());
        Map<?, ?> states = (Map<?, ?>) service.receiptQueue.recentStatuses;
        for (String eventId : new String[] {first, second, third}) assertEquals(app.live.JobState.CANCELLED, states.get(eventId));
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
