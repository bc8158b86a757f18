package app.live;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * A small posted step. Kind 22 loads the channels login page again once a web session's data is
 * cleared; kind 23 opens the keyboard for a view that has just taken focus.
 */
public final class ChannelAction implements Runnable {
    public final int kind;
    public final Object target;

    public ChannelAction(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 22: {
                WebHost host = (WebHost) target;
                if (!host.destroyed && host.webView != null) {
                    host.webView.loadUrl("https://channels.weixin.qq.com/login.html");
                }
                return;
            }
            case 23: {
                View view = (View) target;
                InputMethodManager input = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (input != null) {
                    input.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                }
                return;
            }
            default:
        }
    }
}
