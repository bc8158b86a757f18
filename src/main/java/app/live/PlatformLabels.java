package app.live;

import com.obtaza.ailive.R;

/** The overlay's "live on ..." label for a platform code; 0 for an unknown code. */
public final class PlatformLabels {
    private PlatformLabels() {
    }

    public static int labelResFor(String code) {
        if (Platform.DOUYIN.code.equals(code)) {
            return R.string.overlay_live_label_douyin;
        }
        if (Platform.WECHAT_CHANNELS.code.equals(code)) {
            return R.string.overlay_live_label_channels;
        }
        return 0;
    }
}
