package app.live;

import com.obtaza.ailive.WeChatChannelsConnectActivity;

/**
 * Receives what the channels page of a WeChatChannelsConnectActivity's web session reports
 * (kind 8): the login QR image and the account once it logs in. Reports of a replaced session
 * (an older sequence number) are dropped.
 */
public final class ChannelCallback implements MessageCallback {
    public final WeChatChannelsConnectActivity host;
    public final int sequence;
    public final int kind;

    public ChannelCallback(WeChatChannelsConnectActivity host, int sequence, int kind) {
        this.host = host;
        this.sequence = sequence;
        this.kind = kind;
    }

    @Override
    public void onBytes(byte[] bytes, String contentType) {
        host.mainHandler.post(() -> {
            if (sequence == host.callbackSeq) {
                host.onQrImage(bytes);
            }
        });
    }

    @Override
    public void onText(String text) {
    }

    @Override
    public void onCode(int statusCode) {
    }

    @Override
    public void onComplete() {
    }

    @Override
    public void onError(ChannelsAccount account) {
        host.mainHandler.post(() -> {
            if (sequence == host.callbackSeq) {
                host.onLoggedIn(account);
            }
        });
    }
}
