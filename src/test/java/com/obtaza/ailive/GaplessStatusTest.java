package com.obtaza.ailive;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

/** An item the gapless engine plays shows its viewer's comment and its reply on the screens, as the own player does. */
public class GaplessStatusTest extends LiveServiceTest {
    @Test
    public void preloadedReplyShowsTheViewersCommentAsTheLatestComment() throws Exception {
        String id = liveSession(3600);
        AssistantForegroundService service = startLive(id).get();
        await(() -> service.audioEngine instanceof app.live.GaplessPlaybackEngine);
        // A reply's audio the stand-in serves for this device session, preloaded as a gapless item.
        call("POST", "test-only/comment", null, "{\"sessionId\":\"" + id + "\",\"userName\":\"小王\",\"content\":\"多少钱\"}");
        await(() -> service.currentTrack != null);
        app.live.AssistantAudioPayload audio = service.currentTrack.event;
        await(() -> {
            org.robolectric.shadows.ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            return service.currentTrack == null;
        });
        JSONObject preload = new JSONObject().put("type", "preload").put("sessionId", id).put("runId", service.runId)
                .put("sessionEpoch", service.sessionEpoch).put("subscriberEpoch", service.subscriberEpoch)
                .put("itemId", "item-1").put("playId", "play-1").put("audioUrl", audio.audioUrl).put("checksum", audio.checksumSha256)
                .put("sequence", 1).put("fence", 1).put("durationMs", 300).put("contentType", "audio/wav")
                .put("replyText", "有的，下单立减十元").put("sourceComment", "有优惠吗").put("sourceUserName", "小李")
                .put("audioAuthorization", new JSONObject().put("token", audio.audioAuth.primary)
                        .put("deviceSessionId", audio.audioAuth.secondary).put("expiresAt", audio.audioAuth.tertiary));
        call("POST", "test-only/frame", null, new JSONObject().put("sessionId", id).put("frame", preload).toString());
        call("POST", "test-only/frame", null, new JSONObject().put("sessionId", id)
                .put("frame", new JSONObject().put("type", "authorize").put("playId", "play-1").put("fence", 1)).toString());

        // The runtime snapshot (its latest comment and latest reply; the overlay shows the reply) as the own player leaves it.
        await(() -> {
            org.robolectric.shadows.ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            return app.live.RuntimeStore.current != null && "有优惠吗".equals(app.live.RuntimeStore.current.path);
        });
        assertEquals("有的，下单立减十元", app.live.RuntimeStore.current.query);
    }
}
