/*
 * Shows one of two legal pages in a WebView loaded from the backend. onCreate maps the page extra
 * to a kind, picks the title and the path from that kind, and resolves the path against the
 * backend base URL. It loads the page with JavaScript, file and content access, form saving and
 * DOM storage turned off. The web client and the error view's click handler both work with that
 * same URL. onDestroy stops and destroys the WebView and clears the field.
 */
package com.obtaza.ailive;

import actions.ActivityClickAction;

import app.live.ClickHandler;
import app.live.InsetsUtils;
import app.live.LegalPageWebClient;
import app.live.LiveHelpers;
import app.live.ImmutableLists;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.util.EnumOrdinals;

public final class LegalPageActivity extends AppCompatActivity {
    public static final int DEFAULT_PAGE = 0;

    public WebView webView;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131558443);
        InsetsUtils.applyTopInset(this, 2131363005);
        String requestedPage = getIntent().getStringExtra("com.obtaza.ailive.extra.LEGAL_PAGE");
        // A missing or unknown page key falls back to the terms page.
        int kind;
        resolve:
        {
            if (requestedPage != null) {
                // Each candidate kind is compared by its page key string, and the first match ends
                // the search through the labelled block.
                for (int candidate : EnumOrdinals.values(2)) {
                    if (ImmutableLists.legalPageKey(candidate).equals(requestedPage)) {
                        kind = candidate;
                        break resolve;
                    }
                }
            }
            kind = 1;
        }
        // The backend URL extra goes through resolveBackendBaseUrl, which also receives the value
        // when it is null.
        String backendUrl = LiveHelpers.resolveBackendBaseUrl(this, getIntent().getStringExtra("com.obtaza.ailive.extra.BACKEND_URL"));
        TextView title = findViewById(2131363007);
        int titleRes;
        switch (kind) {
            case 1 -> titleRes = 2131886204;
            case 2 -> titleRes = 2131886203;
            default -> throw null;
        }
        title.setText(titleRes);
        findViewById(2131363004).setOnClickListener(new ActivityClickAction(5, this));
        TextView error = findViewById(2131363006);
        webView = findViewById(2131363008);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setSaveFormData(false);
        settings.setDomStorageEnabled(false);
        String path;
        switch (kind) {
            case 1 -> path = "legal/judada/terms";
            case 2 -> path = "legal/judada/privacy";
            default -> throw null;
        }
        String url = LiveHelpers.resolveBackendUrl(backendUrl, path);
        webView.setWebViewClient(new LegalPageWebClient(this, error));
        error.setOnClickListener(new ClickHandler(this, error, url, 6));
        webView.loadUrl(url);
    }

    @Override
    public final void onDestroy() {
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
            // Clearing the field lets a repeated call skip the already destroyed view.
            webView = null;
        }
        super.onDestroy();
    }

}
