package com.obtaza.ailive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Shadows;

import testing.AppTest;

/** The terms/privacy page loads the stand-in's legal page in a script-free WebView. */
public class LegalPageActivityTest extends AppTest {
    @Test
    public void privacyPageLoadsFromTheBackendAndRetriesAfterAnError() throws Exception {
        LegalPageActivity page = launch(LegalPageActivity.class,
                new Intent().putExtra("com.obtaza.ailive.extra.LEGAL_PAGE", "privacy"));
        WebView web = page.webView;
        String expected = url() + "/legal/judada/privacy";
        assertEquals(expected, Shadows.shadowOf(web).getLastLoadedUrl());
        assertFalse(web.getSettings().getJavaScriptEnabled());
        assertEquals(page.getString(R.string.legal_title_privacy),
                ((TextView) page.findViewById(2131363007)).getText().toString());
        try (okhttp3.Response served = http.newCall(new okhttp3.Request.Builder().url(expected).build()).execute()) {
            assertEquals(200, served.code());
        }

        TextView error = page.findViewById(2131363006);
        Shadows.shadowOf(web).getWebViewClient().onReceivedError(web, mainFrame(expected), null);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(View.INVISIBLE, web.getVisibility());
        web.loadUrl("about:blank");
        error.performClick();
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(expected, Shadows.shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void unknownPageFallsBackToTheTerms() {
        LegalPageActivity page = launch(LegalPageActivity.class,
                new Intent().putExtra("com.obtaza.ailive.extra.LEGAL_PAGE", "cookies"));
        assertEquals(url() + "/legal/judada/terms", Shadows.shadowOf(page.webView).getLastLoadedUrl());
        assertEquals(page.getString(R.string.legal_title_terms),
                ((TextView) page.findViewById(2131363007)).getText().toString());
    }

    static WebResourceRequest mainFrame(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
