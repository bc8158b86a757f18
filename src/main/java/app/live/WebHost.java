/*
 * Sets up and owns one WebView for the Channels web pages. It loads a hook script from assets,
 * injects it at document start where the WebView supports this, and keeps a wrapped copy in
 * hookScript that re-runs the hook in every frame and widens the viewport. Page data comes back
 * through the __HC_WX JavaScript interface, and reportPage turns a URL into a page code for the
 * callback. A tick task starts on the main handler during construction; destroy stops it, detaches
 * and destroys the view, and marks the host destroyed so later reports are ignored.
 */
package app.live;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.json.JSONObject;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

public final class WebHost {
    public final MessageCallback callback;
    /**
     * 1 lets network images load and 2 blocks them; a 0 from the caller is turned into 1.
     */
    public final int policy;
    public final String hookScript;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * HostTask step 4 bound to this host; it is posted once in the constructor and removed in
     * destroy.
     */
    public final HostTask tickRunnable = new HostTask(4, this);
    public WebView webView;
    /**
     * Set by destroy; once it is true, reportPage returns without calling back.
     */
    public boolean destroyed;
    /** Set once a platform page opens, i.e. the WeChat Channels login has gone through. */
    public boolean loggedIn;

    public WebHost(Context context, MessageCallback callback, int policy) {
        // The application context is used for the asset read and the WebView, so neither holds on
        // to a shorter-lived context that was passed in.
        Context appContext = context.getApplicationContext();
        this.callback = callback;
        this.policy = policy == 0 ? 1 : policy;

        String hookSource;
        // A missing or unreadable asset is fatal: the IOException is rethrown as an
        // IllegalStateException that names the file.
        try (InputStream input = appContext.getAssets().open("wx_channels_hook.js")) {
            hookSource = new String(readAll(input), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            throw new IllegalStateException("Missing asset " + "wx_channels_hook.js", exception);
        }
        // The hook source is embedded as a quoted JS string and evaluated in each window that
        // lacks the __hcWxHooked mark, recursing into frames. Errors are caught per frame, so a
        // cross-origin frame that throws does not stop the walk. vp() runs only in the top window
        // and sets a 1200-pixel viewport unless the meta tag already contains width=1200.
        hookScript = "(function(){var SRC=" + JSONObject.quote(hookSource)
                + ";" + "function walk(w){try{if(!w.__hcWxHooked){w.eval(SRC);}}catch(e){}"
                + "try{for(var i=0;i<w.frames.length;i++){walk(w.frames[i]);}}catch(e){}}"
                + "function vp(){try{if(window!==window.top)return;var m=document.querySelector('meta[name=viewport]');"
                + "if(!m){m=document.createElement('meta');m.name='viewport';"
                + "(document.head||document.documentElement).appendChild(m);}"
                + "if(m.content.indexOf('" + "width=1200" + "')<0){m.content="
                + JSONObject.quote("width=1200, initial-scale=0.33, minimum-scale=0.1, maximum-scale=5")
                + ";}}catch(e){}}vp();walk(window);})();";

        webView = new WebView(appContext);
        WebSettings settings = webView.getSettings();
        // Policy 1 loads images, policy 2 blocks them; any other value is rejected.
        boolean blockImages;
        if (this.policy == 1) {
            blockImages = false;
        } else if (this.policy == 2) {
            blockImages = true;
        } else {
            throw new NullPointerException();
        }
        if (blockImages) {
            settings.setBlockNetworkImage(true);
        }
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // A fixed desktop-browser user agent; together with the wide viewport and overview mode
        // below, the page is laid out at desktop width and scaled down to fit.
        settings.setUserAgentString("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/99.0.4844.88 Safari/537.36");
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setMediaPlaybackRequiresUserGesture(true);
        // Keeps the renderer at important priority; false means this priority is not waived while
        // the view is hidden.
        webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);

        CookieManager.getInstance().setAcceptCookie(true);
        // Third-party cookies are accepted for this view, and the CookieManager settings apply to
        // the whole process.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        // Exposes ResponseBridge to page scripts as __HC_WX; destroy removes it by the same name,
        // so the two strings must stay equal.
        webView.addJavascriptInterface(new ResponseBridge(this), "__HC_WX");

        // Without this feature nothing is injected here, and the result is only logged.
        boolean hasDocumentStart = WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT);
        if (hasDocumentStart) {
            // Injects the raw hook before any page script runs.
            WebViewCompat.addDocumentStartJavaScript(webView, hookSource,
                    Collections.singleton("https://channels.weixin.qq.com"));
        }
        webView.setWebViewClient(new WxChannelsWebClient(this));
        webView.setWebChromeClient(new JsDialogChromeClient());
        Log.i("WxChannelsWeb", "WebView ready. documentStartScript=" + hasDocumentStart);
        // The first tick is posted rather than run inline, so it runs on the main looper after the
        // constructor returns.
        mainHandler.post(tickRunnable);
    }

    // Page codes: 1 login, 2 live build, 3 other platform pages, 4 anything else.
    public static void reportPage(WebHost host, String url) {
        if (host.destroyed) {
            return;
        }
        String candidate = url == null ? "" : url.trim();
        int code = 4;
        if (!candidate.isEmpty() && candidate.startsWith("https://channels.weixin.qq.com")) {
            // 30 is the length of the origin prefix tested above, so the path keeps its leading
            // slash, for example /login#top.
            String path = candidate.substring(30);
            int query = path.indexOf('?');
            int hash = path.indexOf('#');
            // cut is the position of whichever of '?' and '#' comes first, or -1 when there is
            // neither. For /login?a#b, query is 6 and hash is 8, so cut is 6 and the path becomes
            // /login.
            int cut = query < 0 ? hash : hash < 0 ? query : Math.min(query, hash);
            if (cut >= 0) {
                path = path.substring(0, cut);
            }
            // These are prefix tests, and liveBuild is checked before the broader /platform prefix
            // so that it gets code 2, not 3.
            if (path.startsWith("/login")) {
                code = 1;
            } else if (path.startsWith("/platform/live/liveBuild")) {
                code = 2;
            } else if (path.startsWith("/platform")) {
                code = 3;
            }
        }
        // Recomputed on every report, so going back to the login page or leaving the site clears
        // it.
        host.loggedIn = code == 2 || code == 3;
        host.callback.onCode(code);
    }

    // Reads the stream, stopping once more than 1 MiB has been collected.
    public static byte[] readAll(InputStream input) {
        try {
            // A null stream gives an empty array instead of failing.
            if (input == null) {
                return new byte[0];
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // The loop stops when read returns 0 or -1. The cap is checked after each write, so
            // the result can pass 1 MiB by up to one 8192-byte buffer, and the rest of the stream
            // is left unread.
            for (int read; (read = input.read(buffer)) > 0; ) {
                output.write(buffer, 0, read);
                if (output.size() > 1048576) {
                    break;
                }
            }
            return output.toByteArray();
        } catch (IOException exception) {
            // The original IOException reaches the caller unchanged; this throw statement is never
            // reached, because sneakyThrow throws first.
            throw sneakyThrow(exception);
        }
    }

    /**
     * Stops loading, wipes all web storage and the view's cache and history, then removes all
     * cookies asynchronously. done goes to CookieFlushCallback, which receives the completion of
     * cookie removal. With a null webView, only storage and cookies are cleared.
     */
    public void clearData(Runnable done) {
        if (webView != null) {
            webView.stopLoading();
        }
        WebStorage.getInstance().deleteAllData();
        if (webView != null) {
            webView.clearCache(true);
            webView.clearHistory();
        }
        CookieManager.getInstance().removeAllCookies(new CookieFlushCallback(this, done));
    }

    /**
     * A second call sets the flag and removes the tick again, then returns because webView is
     * already null.
     */
    public void destroy() {
        destroyed = true;
        mainHandler.removeCallbacks(tickRunnable);
        WebView toDestroy = webView;
        if (toDestroy == null) {
            return;
        }
        // webView is set to null before teardown, so clearData and other users find no view from
        // this point on.
        webView = null;
        // The view is detached from its parent before it is destroyed.
        if (toDestroy.getParent() instanceof ViewGroup) {
            ((ViewGroup) toDestroy.getParent()).removeView(toDestroy);
        }
        toDestroy.stopLoading();
        // Swapping in a plain WebViewClient and a null chrome client means late page events no
        // longer reach this host's clients.
        toDestroy.setWebViewClient(new WebViewClient());
        toDestroy.setWebChromeClient(null);
        toDestroy.removeJavascriptInterface("__HC_WX");
        toDestroy.destroy();
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The generic cast is erased at run time, so the original Throwable is thrown as it is,
        // even when it is a checked exception.
        throw (T) thrown;
    }
}
