package app.live;

import com.obtaza.ailive.ChannelCodesActivity;

/** Carries the codes screen to the row click of one code (ActionClickListener4 action 6). */
public final class ChannelCodeCallbacks {
    public final ChannelCodesActivity activity;
    public final int kind;

    public ChannelCodeCallbacks(ChannelCodesActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }
}
