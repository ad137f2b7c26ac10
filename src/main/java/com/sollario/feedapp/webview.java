/*
 * Reads three intent extras, turns on JavaScript and DOM storage in the WebView, and sends every
 * link the page follows through a WebViewClient that either lets the WebView load it or passes it
 * to openExternally. After each page finishes, its title is copied into the bar. Back walks the
 * WebView's history before closing the screen, and onDestroy releases the WebView.
 */
package com.sollario.feedapp;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the "url" extra in a WebView (the toolbar's Puzzle item, through ActionHelper).
 * "customNavBar" shows a bar with a close button and the page title; with "webBrowser" web links
 * open inside, otherwise (and for other schemes, e.g. mailto:) in the app that handles them.
 */
public class webview extends AppCompatActivity {
    private static final String TAG = "webview";

    private WebView mWebView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        String url = getIntent().getStringExtra("url");
        boolean customNavBar = getIntent().getBooleanExtra("customNavBar", false);
        boolean webBrowser = getIntent().getBooleanExtra("webBrowser", false);

        findViewById(R.id.webviewNavBar).setVisibility(customNavBar ? View.VISIBLE : View.GONE);
        // The close button is wired even when the bar is hidden, so it costs nothing if
        // customNavBar is false.
        findViewById(R.id.webviewClose).setOnClickListener(v -> finish());
        TextView title = findViewById(R.id.webviewTitle);

        mWebView = findViewById(R.id.webviewContent);
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String link) {
                Uri uri = Uri.parse(link);
                if (webBrowser && ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))) {
                    return false;
                }
                openExternally(uri);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String link) {
                title.setText(view.getTitle());
            }
        });

        // This check runs after mWebView is assigned, so onDestroy still destroys the WebView when
        // a missing or empty url closes the screen here.
        if (TextUtils.isEmpty(url)) {
            Log.w(TAG, "No url to show");
            finish();
            return;
        }
        mWebView.loadUrl(url);
    }

    private void openExternally(Uri uri) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            // With no app for the scheme, the link is only logged and the current page stays.
            Log.w(TAG, "No app opens " + uri);
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps through the page history first; only when there is none does the screen
        // close.
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (mWebView != null) {
            mWebView.destroy();
        }
        super.onDestroy();
    }
}
