/*
 * Exposes onResponse to page JavaScript and passes the result to the host's main-thread handler,
 * because JavaScript interface calls arrive on a WebView background thread.
 */
package app.live;

import android.webkit.JavascriptInterface;

/** 供网页脚本回调的响应监听桥。 */
public final class ResponseBridge {
    public final WebHost host;

    public ResponseBridge(WebHost host) { this.host = host; }

    @JavascriptInterface
    public void onResponse(final String href, final String responseBody, final int status, final String method) {
        // Null body or method become empty strings. href and status are not forwarded to the task.
        final String body = responseBody == null ? "" : responseBody;
        final String requestMethod = method == null ? "" : method;
        host.mainHandler.post(new ActionTask(this, body, requestMethod, 9));
    }
}
