package com.obtaza.ailive;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

/** A32 and A31: the customers' live sessions from the overview, and one session's transcript. */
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
        String customerToken = call("POST", "api/auth/login", null,
                "{\"username\":\"" + CUSTOMER + "\",\"password\":\"" + password + "\"}").getString("token");
        String sessionId = call("POST", "api/sessions", customerToken, "{\"productName\":\"夏季新品\"}").getString("id");
        call("POST", "api/sessions/" + sessionId + "/start", customerToken, "{}");
        call("POST", "test-only/comment", null, "{\"sessionId\":\"" + sessionId + "\",\"userName\":\"小王\",\"content\":\"有优惠吗\"}");

        ChannelAdminActivity admin = launch(ChannelAdminActivity.class, null);
        await(() -> admin.findViewById(R.id.channel_admin_content).getVisibility() == View.VISIBLE);
        admin.findViewById(R.id.btn_4).performClick();
        ChannelLiveSessionsActivity sessions = follow(admin, ChannelLiveSessionsActivity.class);
        ViewGroup live = sessions.findViewById(R.id.live_sessions_live_list);
        await(() -> live.getChildCount() > 0);
        assertEquals(View.VISIBLE, live.getVisibility());
        live.getChildAt(0).performClick();
        ChannelBroadcastActivity transcript = follow(sessions, ChannelBroadcastActivity.class);
        assertEquals(sessionId, transcript.sessionId);
        await(() -> shows(transcript.findViewById(R.id.cohostList), "有优惠吗"));
    }
}
