/*
 * Answers page JavaScript dialogs in code. Each handler returns true, which tells the WebView the
 * dialog is handled so no native dialog appears.
 */
package app.live;

import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/** 屏蔽网页发起的 alert/confirm/prompt 原生弹框：alert 直接确认，confirm/prompt 直接取消。 */
public final class JsDialogChromeClient extends WebChromeClient {
    @Override
    public final boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        result.confirm();
        return true;
    }

    @Override
    public final boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        // Cancelling makes confirm() return false in the page, and prompt() return null.
        result.cancel();
        return true;
    }

    @Override
    public final boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        result.cancel();
        return true;
    }
}
