/*
 * Keeps a legal page's WebView locked to its loaded document and swaps it for an error text when
 * the page itself fails. The status text is hidden at each page start. Main-frame network or HTTP
 * errors hide the WebView and show the error string.
 */
package app.live;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.obtaza.ailive.LegalPageActivity;
import com.obtaza.ailive.R;

public final class LegalPageWebClient extends WebViewClient {
    public final LegalPageActivity activity;
    public final TextView statusView;

    public LegalPageWebClient(LegalPageActivity activity, TextView tagName) {
        super();
        this.activity = activity;
        statusView = tagName;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        statusView.setVisibility(View.GONE);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request,
            WebResourceError error) {
        // Only main-frame failures count, so a failed image or script inside the page leaves the
        // page visible. INVISIBLE keeps the WebView's space in the layout.
        if (request != null && request.isForMainFrame()) {
            activity.webView.setVisibility(View.INVISIBLE);
            statusView.setText(R.string.legal_error);
            statusView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request,
            WebResourceResponse errorResponse) {
        if (request != null && request.isForMainFrame()) {
            activity.webView.setVisibility(View.INVISIBLE);
            statusView.setText(R.string.legal_error);
            statusView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Returning true cancels every navigation the page requests, so links cannot move this
        // view away from the loaded document.
        return true;
    }
}
