package com.obtaza.ailive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.TextView;

import app.live.ChannelsAccount;

import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.ByteArrayOutputStream;

/**
 * Connecting a WeChat Channels account from the go-live screen, as far as it runs without the
 * real channels page: the page's QR code is relayed to api/qr-relay for a link to share, and the
 * account that logs in goes back to the go-live screen.
 */
public class WeChatChannelsConnectActivityTest extends GoLiveScreens {
    @Test
    public void theQrIsRelayedForALinkAndTheLoggedInAccountGoesBackToTheGoLiveScreen() throws Exception {
        BroadcastConfigActivity config = openConfig(true);
        config.findViewById(R.id.bc_platform_channels).performClick();
        config.findViewById(R.id.bc_channels_account).performClick();
        Intent open = Shadows.shadowOf(config).getNextStartedActivityForResult().intent;
        WeChatChannelsConnectActivity connect = launch(WeChatChannelsConnectActivity.class, open);
        // The channels page hands its QR code to the web session's callback.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        byte[] qr = png.toByteArray();
        connect.webSession.callback.onBytes(qr, "image/png");
        await(() -> connect.imageBytes != null);
        connect.findViewById(R.id.wx_share_qr).performClick();
        await(() -> !connect.placeholderText.isEmpty());
        String link = connect.placeholderText;
        assertTrue(link, ((TextView) connect.dialogTitle).getText().toString().equals(link));
        try (Response shared = http.newCall(new Request.Builder().url(link.startsWith("http") ? link : url() + link).build()).execute()) {
            assertArrayEquals(qr, shared.body().bytes());
        }
        connect.webSession.callback.onError(new ChannelsAccount("v2_0123456789abcdef0123@finder", "小店主播"));
        await(() -> connect.connected);
        connect.findViewById(R.id.wx_confirm).performClick();
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(connect).getResultCode());
        Shadows.shadowOf(config).receiveResult(open, Activity.RESULT_OK, Shadows.shadowOf(connect).getResultIntent());
        String account = ((TextView) config.findViewById(R.id.bc_channels_account)).getText().toString();
        assertTrue(account, account.contains("小店主播"));
        // The go-live start then goes out for that account.
        chooseHostVoice(config, "catalog-female-v1", "知性女声");
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        config.findViewById(R.id.bc_start).performClick();
        await(() -> Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null || !config.submitting);
        Intent service = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(((TextView) config.findViewById(R.id.bc_status)).getText().toString(), service);
        assertEquals("wechat_channels", service.getStringExtra("live_platform"));
        assertEquals("v2_0123456789abcdef0123@finder", service.getStringExtra("channels_finder_username"));
    }
}
