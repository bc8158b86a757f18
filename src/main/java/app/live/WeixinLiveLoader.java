/*
 * Loads a web page in a 1×1 WebView added to the activity, and schedules two timeout actions on
 * the main looper. release cancels any pending timeouts and destroys the web host. A second
 * constructor reuses the same Object fields to hold plain values.
 */
package app.live;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import app.dispatch.JsonBodies;

import com.obtaza.ailive.BroadcastConfigActivity;

public final class WeixinLiveLoader {
    private static final long FIRST_RETRY_DELAY_MS = 12000L;
    private static final long SECOND_RETRY_DELAY_MS = 28000L;

    public final Object callback;
    public final Object mainHandler;
    public final Object firstTimeoutTask;
    public final Object secondTimeoutTask;
    public Object loaderHost;
    public boolean loaded;
    public boolean released;

    public WeixinLiveLoader(BroadcastConfigActivity activity, BroadcastCallbacks callback) {
        mainHandler = new Handler(Looper.getMainLooper());
        firstTimeoutTask = new DeferredAction(this, 0);
        secondTimeoutTask = new DeferredAction(this, 1);
        this.callback = callback;
        // The ledger, built around this loader, is handed to the WebHost as its injector.
        PlaybackAttemptLedger injector = new PlaybackAttemptLedger(13, this);
        WebHost host = new WebHost(activity, injector, 1);
        loaderHost = host;
        // A 1×1 size keeps the page in the activity's view hierarchy while taking almost no screen
        // space.
        activity.addContentView(host.webView, new ViewGroup.LayoutParams(1, 1));
        // The page loads only if the host is not already destroyed and has a WebView.
        if (!host.destroyed) {
            WebView webView = host.webView;
            if (webView != null) {
                webView.loadUrl("https://channels.weixin.qq.com/platform/live/liveBuild");
            }
        }
        ((Handler) mainHandler).postDelayed((Runnable) firstTimeoutTask, FIRST_RETRY_DELAY_MS);
        ((Handler) mainHandler).postDelayed((Runnable) secondTimeoutTask, SECOND_RETRY_DELAY_MS);
    }

    // Value-holder form: the fields carry strings and a JsonBodies instead of loader state.
    public WeixinLiveLoader(String json, JsonBodies literal, boolean success, String name, String first,
                            String last, boolean loaded) {
        // A null json becomes "{}", and a null first or last becomes an empty string.
        this.mainHandler = json == null ? "{}" : json;
        this.loaderHost = literal;
        this.released = success;
        this.callback = name;
        this.firstTimeoutTask = first == null ? "" : first;
        this.secondTimeoutTask = last == null ? "" : last;
        this.loaded = loaded;
    }

    public void release() {
        released = true;
        loaded = false;
        Handler handler = (Handler) mainHandler;
        // Removing the callbacks cancels timeouts that have not fired yet.
        handler.removeCallbacks((DeferredAction) firstTimeoutTask);
        handler.removeCallbacks((DeferredAction) secondTimeoutTask);
        WebHost webView = (WebHost) loaderHost;
        if (webView != null) {
            // loaderHost is cleared before destroy, so a repeated release skips destroying the
            // host again.
            loaderHost = null;
            webView.destroy();
        }
    }
}
