package com.obtaza.ailive;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.webkit.WebView;

import app.live.LiveHelpers;
import app.live.RecoverySession;
import app.live.ResponseBridge;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

/**
 * Live on WeChat Channels for the chosen account, the service opens the platform's live page; each
 * comment response the page loads goes up to the backend as a platform batch, and the backend answers it.
 */
public class ChannelsCommentRelayTest extends LiveServiceTest {
    static final String MSG_URL = "https://channels.weixin.qq.com/cgi-bin/mmfinderassistant-bin/live/msg";

    @Test
    public void commentsThePageLoadsAreRelayedAndAnswered() throws Exception {
        String id = liveSession(3600);
        // The account chosen on the go-live screen, as its launcher hands it over.
        AssistantForegroundService service = startLive(id, "wechat_channels", new Intent()
                .putExtra("channels_nickname", "小店主播").putExtra("channels_finder_username", "v2_0123456789abcdef0123@finder")).get();
        // The session's recovery record keeps that account.
        RecoverySession record = LiveHelpers.loadLiveSessionRecovery(service);
        assertEquals("小店主播", record.nickname);
        assertEquals("v2_0123456789abcdef0123@finder", record.options.finderUsername);
        await(() -> service.commentCollector != null);
        WebView page = service.commentCollector.webView;
        ShadowWebView shadow = Shadows.shadowOf(page);
        // The live console opens: capture starts and the backend hears of it.
        shadow.getWebViewClient().onPageFinished(page, shadow.getLastLoadedUrl());
        await(() -> "capturing".equals(session(id).optJSONObject("adapterState").optString("platformState")));

        // The page's poll loads a comment and a viewer entering (not a comment).
        String body = "{\"data\":{\"msg_list\":[{\"type\":1,\"seq\":\"7\",\"client_msg_id\":\"m1\",\"nickname\":\"小李\","
                + "\"username\":\"u1\",\"content\":\"有优惠吗\"},{\"type\":10005,\"seq\":\"8\",\"client_msg_id\":\"m2\","
                + "\"nickname\":\"小张\",\"content\":\"来了\"}]}}";
        ResponseBridge bridge = (ResponseBridge) shadow.getJavascriptInterface("__HC_WX");
        bridge.onResponse("POST", MSG_URL, 200, body);
        await(() -> !((Map<?, ?>) service.receiptQueue.recentStatuses).isEmpty());
        String merchant = call("GET", "api/me", token, null).getJSONArray("merchants").getJSONObject(0).getString("id");
        JSONArray viewers = call("GET", "api/merchants/" + merchant + "/recent-viewers?platform=wechat_channels", token, null)
                .getJSONArray("viewers");
        assertEquals(1, viewers.length());
        assertEquals("有优惠吗", viewers.getJSONObject(0).getString("lastText"));
    }

    JSONObject session(String id) {
        try {
            return call("GET", "api/sessions/" + id, token, null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
