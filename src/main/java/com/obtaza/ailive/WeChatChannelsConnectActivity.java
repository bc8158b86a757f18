package com.obtaza.ailive;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.live.CancelableDialog;
import app.live.ChannelCallback;
import app.live.ChannelsAccount;
import app.live.CommercialCredentialStore;
import app.live.ConnectClickListener;
import app.live.DelayedTask;
import app.live.DispatchRunnable2;
import app.live.HttpClientFactory;
import app.live.ImageCache;
import app.live.LiveHelpers;
import app.live.QrRelayClient;
import app.live.WeChatConnectTask;
import app.live.WebHost;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Connects a WeChat Channels account: a hidden WebView opens the channels login page, its QR code
 * is shown for the merchant to scan with WeChat, and the account that logs in is handed back as
 * result_finder_username and result_nickname. The QR can also be relayed to the backend for a
 * link to share.
 */
public final class WeChatChannelsConnectActivity extends AppCompatActivity {
    public static final int defaultFlags = 0;
    public static final String LOGIN_URL = "https://channels.weixin.qq.com/login.html";

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public String backendUrl = "";
    public String merchantId = "";
    public QrRelayClient syncController;
    public ExecutorService executor;
    public WebHost webSession;
    public int callbackSeq;
    public long relayGeneration;
    public ChannelsAccount loginCallback;
    public boolean connected;
    public boolean destroyed;
    public boolean requestInFlight;
    public byte[] imageBytes;
    public byte[] qrCodeBytes;
    public String placeholderText = "";
    public String statusMessage = "";
    public int attemptCount;
    public Runnable retryRunnable;
    public Runnable scanRunnable;
    public ImageView qrImage;
    public TextView statusText;
    public TextView statusView;
    public TextView dialogTitle;
    public CancelableDialog progressDialog;
    public DelayedTask timeoutRunnable;
    public final ImageCache imageCache = new ImageCache();

    public static Intent createIntent(Context context, String backendUrl, String token, boolean relay, boolean fromConfig) {
        return new Intent(context, WeChatChannelsConnectActivity.class).putExtra("backend_url", backendUrl);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        backendUrl = LiveHelpers.normalizeBaseUrl(getIntent().getStringExtra("backend_url"));
        Object merchant = new CommercialCredentialStore(this).getMerchant().method;
        merchantId = merchant == null ? "" : ((String) merchant).trim();
        // The relay's bearer is the signed-in session token; the backend URL goes with each relayImage call.
        syncController = new QrRelayClient(HttpClientFactory.defaultClient, new CommercialCredentialStore(this).getToken());
        executor = Executors.newSingleThreadExecutor();
        setContentView(R.layout.activity_wechat_channels_connect);
        qrImage = findViewById(R.id.wx_qr_image);
        statusText = findViewById(R.id.wx_status);
        statusView = statusText;
        findViewById(R.id.wx_back).setOnClickListener(new ConnectClickListener(this, 0));
        findViewById(R.id.wx_share_qr).setOnClickListener(new ConnectClickListener(this, 1));
        findViewById(R.id.wx_rescan).setOnClickListener(new ConnectClickListener(this, 2));
        findViewById(R.id.wx_confirm).setOnClickListener(new ConnectClickListener(this, 3));
        findViewById(R.id.wx_relogin).setOnClickListener(new ConnectClickListener(this, 4));
        findViewById(R.id.wx_confirm).setEnabled(false);
        webSession = new WebHost(this, new ChannelCallback(this, ++callbackSeq, 8), 1);
        ((FrameLayout) findViewById(R.id.wx_web_container)).addView(webSession.webView, new ViewGroup.LayoutParams(1, 1));
        showScanState(false);
        webSession.webView.loadUrl(LOGIN_URL);
        scheduleRetry();
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        cancelScan();
        if (timeoutRunnable != null) {
            mainHandler.removeCallbacks(timeoutRunnable);
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (webSession != null) {
            webSession.destroy();
            webSession = null;
        }
        executor.shutdownNow();
        super.onDestroy();
    }

    /** Reloads the login page after 15 s while no QR code has come. */
    public final void scheduleRetry() {
        if (retryRunnable != null) {
            mainHandler.removeCallbacks(retryRunnable);
        }
        retryRunnable = new WeChatConnectTask(this, 2);
        mainHandler.postDelayed(retryRunnable, 15000L);
    }

    public final void cancelScan() {
        if (retryRunnable != null) {
            mainHandler.removeCallbacks(retryRunnable);
            retryRunnable = null;
        }
        if (scanRunnable != null) {
            mainHandler.removeCallbacks(scanRunnable);
            scanRunnable = null;
        }
    }

    public final void clearLoginState() {
        cancelScan();
        connected = false;
        qrCodeBytes = null;
        statusMessage = "";
        findViewById(R.id.wx_confirm).setEnabled(false);
    }

    /** Shows the hint and the rescan choice once the QR code cannot be had. */
    public final void showScanState(boolean failed) {
        findViewById(R.id.wx_failed_title).setVisibility(failed ? View.VISIBLE : View.GONE);
        if (!failed) {
            statusText.setText(R.string.wx_loading_qr);
        }
    }

    /** A QR code from the login page. */
    public final void onQrImage(byte[] bytes) {
        if (destroyed || connected || bytes == null || bytes.length == 0) {
            return;
        }
        imageBytes = bytes;
        qrCodeBytes = bytes;
        if (!Arrays.equals(imageCache.bytes, bytes)) {
            placeholderText = "";
        }
        qrImage.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
        statusText.setText(R.string.wx_scan_hint);
        if (retryRunnable != null) {
            mainHandler.removeCallbacks(retryRunnable);
            retryRunnable = null;
        }
    }

    /** The account that logged in on the channels page. */
    public final void onLoggedIn(ChannelsAccount account) {
        if (destroyed || account == null) {
            return;
        }
        loginCallback = account;
        connected = true;
        cancelScan();
        statusMessage = getString(R.string.wx_connected, account.finderId);
        statusText.setText(statusMessage);
        findViewById(R.id.wx_confirm).setEnabled(true);
    }

    /** Relays the current QR code to the backend for a link that can be shared. */
    public final void uploadQrImage() {
        // A link already made for this very QR code is shown again without a new upload.
        if (imageBytes == null || requestInFlight
                || (!placeholderText.isEmpty() && Arrays.equals(imageCache.bytes, imageBytes))) {
            return;
        }
        requestInFlight = true;
        executor.execute(new DispatchRunnable2(this, imageBytes.clone(), ++relayGeneration, "image/png", 4));
    }
}
