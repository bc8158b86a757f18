/*
 * A WebViewClient that drives a WebHost session. Page start and finish re-inject the host's
 * hookScript and report the URL unless the host is destroyed, and history updates always report.
 * Login QR code URLs are fetched directly, so the image bytes reach the host on the main thread
 * and are still served to the page. When the host's policy is nonzero, media requests get empty
 * 204 responses. A lost renderer marks the host destroyed, stops its tick and tears it down.
 */
package app.live;

import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

public final class WxChannelsWebClient extends WebViewClient {
    public final WebHost hostSession;

    public WxChannelsWebClient(WebHost wxChannelsWebView) {
        this.hostSession = wxChannelsWebView;
    }

    @Override
    public final void doUpdateVisitedHistory(WebView webView, String str, boolean z) {
        WebHost.reportPage(this.hostSession, str);
    }

    @Override
    public final void onPageFinished(WebView webView, String str) {
        WebHost wxChannelsWebView = this.hostSession;
        if (wxChannelsWebView.destroyed) {
            return;
        }
        // The result callback is null, so the script's return value is ignored.
        webView.evaluateJavascript(wxChannelsWebView.hookScript, null);
        WebHost.reportPage(wxChannelsWebView, str);
    }

    @Override
    public final void onPageStarted(WebView webView, String str, Bitmap bitmap) {
        WebHost wxChannelsWebView = this.hostSession;
        if (wxChannelsWebView.destroyed) {
            return;
        }
        webView.evaluateJavascript(wxChannelsWebView.hookScript, null);
        WebHost.reportPage(wxChannelsWebView, str);
    }

    @Override
    public final boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail renderProcessGoneDetail) {
        WebHost wxChannelsWebView = this.hostSession;
        if (wxChannelsWebView.destroyed) {
            // Returning true tells WebView the crash was handled, so the app process is not
            // killed. An already destroyed host needs no further work.
            return true;
        }
        Log.w("WxChannelsWeb", "The WebView renderer is gone; rebuilding.");
        // Set first, so the page callbacks and any repeated crash call return early.
        wxChannelsWebView.destroyed = true;
        wxChannelsWebView.mainHandler.removeCallbacks(wxChannelsWebView.tickRunnable);
        try {
            // The finally block destroys the host even if onComplete throws, after the return
            // value is fixed.
            wxChannelsWebView.callback.onComplete();
            return true;
        } finally {
            wxChannelsWebView.destroy();
        }
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
        // A null URL becomes an empty string, so string is never null below.
        String string = webResourceRequest.getUrl() == null ? "" : webResourceRequest.getUrl().toString();
        WebHost wxChannelsWebView = this.hostSession;
        if (string != null && string.contains("/connect/qrcode/")) {
            try {
                // Fetches the QR image on the WebView request thread and copies the headers the
                // page sent onto the direct connection.
                HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(string).openConnection();
                Map<String, String> requestHeaders = webResourceRequest.getRequestHeaders();
                if (requestHeaders != null) {
                    for (Map.Entry<String, String> entry : requestHeaders.entrySet()) {
                        httpURLConnection.setRequestProperty(entry.getKey(), entry.getValue());
                    }
                }
                httpURLConnection.setConnectTimeout(8000);
                httpURLConnection.setReadTimeout(8000);
                // Only a status below 400 with a body of 1 to 1048576 bytes is served from here.
                // Any other case falls through to return null, so WebView loads the URL itself.
                if (httpURLConnection.getResponseCode() < 400) {
                    byte[] readAll = WebHost.readAll(httpURLConnection.getInputStream());
                    if (readAll.length != 0 && readAll.length <= 1048576) {
                        String contentType = httpURLConnection.getContentType();
                        if (contentType == null || contentType.isEmpty()) {
                            contentType = "image/png";
                        } else {
                            // Keeps only the media type, e.g. "image/png; charset=binary" becomes
                            // "image/png".
                            contentType = contentType.split(";")[0].trim();
                        }
                        // The bytes go to the host through a main-thread task, while the same
                        // array backs the response to the page.
                        wxChannelsWebView.mainHandler.post(new ActionTask(10, this, readAll, contentType));
                        return new WebResourceResponse(contentType, null, new ByteArrayInputStream(readAll));
                    }
                }
            } catch (IOException | RuntimeException e) {
                // Any I/O or runtime failure lets WebView make the normal request.
                Log.w("WxChannelsWeb", "Could not intercept the login QR code.");
                return null;
            }
        } else {
            // Header key case can differ, so both spellings of Accept are checked.
            Map<String, String> requestHeaders2 = webResourceRequest.getRequestHeaders();
            String str = requestHeaders2 != null ? requestHeaders2.get("Accept") : null;
            if (str == null && requestHeaders2 != null) {
                str = requestHeaders2.get("accept");
            }
            // 拦截音视频请求，返回空的 204 响应
            if (wxChannelsWebView.policy != 0) {
                // Live message and auth_data URLs are never blocked, either here or by the Accept
                // test below.
                if (!(string == null || string.trim().isEmpty())
                        && !string.contains("mmfinderassistant-bin/live/msg")
                        && !string.contains("auth_data")) {
                    // The lowercase URL is cut at the first index of each of two fixed character
                    // codes, so text after them is not matched against the media suffixes.
                    String lowerCase = string.toLowerCase(Locale.US);
                    int indexOf2 = lowerCase.indexOf(63);
                    if (indexOf2 >= 0) {
                        lowerCase = lowerCase.substring(0, indexOf2);
                    }
                    int indexOf3 = lowerCase.indexOf(35);
                    if (indexOf3 >= 0) {
                        lowerCase = lowerCase.substring(0, indexOf3);
                    }
                    // Blocked when the trimmed path ends in a listed media extension or contains a
                    // listed stream path segment.
                    if (lowerCase.endsWith(".m3u8") || lowerCase.endsWith(".mp4") || lowerCase.endsWith(".flv")
                            || lowerCase.endsWith(".ts") || lowerCase.endsWith(".webm") || lowerCase.endsWith(".mp3")
                            || lowerCase.endsWith(".aac") || lowerCase.endsWith(".ogg") || lowerCase.endsWith(".wav")
                            || lowerCase.endsWith(".m4a") || lowerCase.endsWith(".m4s") || lowerCase.contains("/live/stream/")
                            || lowerCase.contains("/livepreview/") || lowerCase.contains("/flv/")
                            || lowerCase.contains("/hls/")) {
                        return new WebResourceResponse("text/plain", "UTF-8", 204,
                                "No Content", Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
                    }
                }
                // A URL that passed the path test is still blocked when its Accept header names a
                // video or audio type. A missing Accept header means no block.
                if (str == null) {
                    return null;
                }
                if (string != null && string.contains("mmfinderassistant-bin/live/msg")) {
                    return null;
                }
                if (string != null && string.contains("auth_data")) {
                    return null;
                }
                if (!str.contains("video/") && !str.contains("audio/")) {
                    return null;
                }
                return new WebResourceResponse("text/plain", "UTF-8", 204, "No Content", Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
            }
        }
        // Reached when policy is 0, or when a QR fetch is refused because of its status or body
        // size.
        return null;
    }
}
