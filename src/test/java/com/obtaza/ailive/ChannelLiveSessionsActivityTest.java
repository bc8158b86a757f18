package com.obtaza.ailive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.concurrent.CountDownLatch;

import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;
import org.junit.Test;

/** The customers' live sessions from the overview, and one session's transcript of spoken replies. */
public class ChannelLiveSessionsActivityTest extends ChannelAdminSupport {

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        if (!(view instanceof ViewGroup)) return false;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    @Test
    public void liveSessionOpensItsTranscript() throws Exception {
        signInDistributor(2, 7200);
        String password = onboard(CUSTOMER, 30, 1).getString("password");
        String customerToken = customerToken(CUSTOMER, password);
        String sessionId = call("POST", "api/sessions", customerToken, "{\"productName\":\"夏季新品\"}").getString("id");
        call("POST", "api/sessions/" + sessionId + "/start", customerToken, "{}");
        // A device plays the session, so the comment is answered aloud.
        CountDownLatch subscribed = new CountDownLatch(1);
        http.newWebSocket(new Request.Builder().url(url() + "/ws").build(), new WebSocketListener() {
            @Override
            public void onMessage(WebSocket socket, String text) {
                if (text.contains("\"subscribed\"")) subscribed.countDown();
            }
        }).send(new JSONObject().put("type", "subscribe").put("sessionId", sessionId).put("deviceSessionId", "d1").toString());
        await(() -> subscribed.getCount() == 0);
        call("POST", "test-only/comment", null, "{\"sessionId\":\"" + sessionId + "\",\"userName\":\"小王\",\"content\":\"有优惠吗\"}");

        ChannelAdminActivity admin = launch(ChannelAdminActivity.class, null);
        await(() -> admin.findViewById(R.id.channel_admin_content).getVisibility() == View.VISIBLE);
        admin.findViewById(R.id.btn_4).performClick();
        ChannelLiveSessionsActivity sessions = follow(admin, ChannelLiveSessionsActivity.class);
        ViewGroup live = sessions.findViewById(R.id.live_sessions_live_list);
        await(() -> live.getChildCount() > 0);
        assertEquals(View.VISIBLE, live.getVisibility());
        ZonedDateTime started = Instant.parse(call("GET", "api/distributor/live-sessions", adminToken, null).getJSONArray("sessions")
                .getJSONObject(0).getString("startedAt")).atZone(ZoneId.of("Asia/Shanghai"));
        assertTrue(shows(live, String.format("%d:%02d", started.getHour(), started.getMinute())));
        live.getChildAt(0).performClick();
        ChannelBroadcastActivity transcript = follow(sessions, ChannelBroadcastActivity.class);
        assertEquals(sessionId, transcript.sessionId);
        ViewGroup spoken = transcript.findViewById(R.id.cohostList);
        await(() -> shows(spoken, "主播马上为你解答"));
        // One spoken reply, showing the comment that set it off.
        assertEquals(1, spoken.getChildCount());
        assertTrue(shows(spoken, transcript.getString(R.string.timeline_comment_line, "小王", "有优惠吗")));
    }

    @Test
    public void endedSessionsBeyondAPageLoadWhenScrolledToTheEnd() throws Exception {
        signInDistributor(1, 3600);
        String password = onboard(CUSTOMER, 30, 1).getString("password");
        String customerToken = customerToken(CUSTOMER, password);
        for (int i = 0; i < 31; i++) {
            String id = call("POST", "api/sessions", customerToken, "{}").getString("id");
            call("POST", "api/sessions/" + id + "/start", customerToken, "{}");
            call("POST", "api/sessions/" + id + "/stop", customerToken, "{}");
        }
        ChannelLiveSessionsActivity sessions = launch(ChannelLiveSessionsActivity.class, null);
        ViewGroup ended = sessions.findViewById(2131362543);
        await(() -> sessionRows(ended) == 30);
        sessions.scrollView.scrollTo(0, sessions.scrollView.getChildAt(0).getHeight());
        await(() -> sessionRows(ended) == 31);
    }

    private static int sessionRows(ViewGroup list) {
        int rows = 0;
        for (int i = 0; i < list.getChildCount(); i++) if (list.getChildAt(i).findViewById(2131362535) != null) rows++;
        return rows;
    }
}
