/*
 * Hosts a WebView built in code rather than inflated. onCreate reads the arguments, onCreateView
 * builds a ScrollWebView with JavaScript and DOM storage enabled and installs
 * ContentWebViewClient, and onViewCreated notifies the load listener and then calls loadContent.
 * The client passes page-finished and main-frame errors to reportContentLoad, whose flag keeps it
 * to one report per load, and passes followed links to overrideUrl. Listeners have to be set
 * before onCreateView to hear about creation. onDestroyView stops, detaches and destroys the
 * WebView.
 */
package com.sollario.reader_sdk.fragment;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.listener.LoadingCallback;
import com.sollario.reader_sdk.component.object.content.ContentException;

/**
 * Shows either the "htmlContent" argument (loaded with "url" as its base URL) or the page at "url".
 * The load listener hears of every WebView this fragment creates, before anything is loaded into
 * it; the content load listener hears once per load, when the page finishes or its main frame fails.
 */
public class WebViewFragment extends Fragment {

    private static final String TAG = "PS_" + WebViewFragment.class.getSimpleName();

    public static final String ARGS_URL = "url";
    public static final String ARGS_HTML_CONTENT = "htmlContent";
    /**
     * When true, links leaving the WebView open in another app without the confirmation dialog.
     */
    public static final String ARGS_DISABLE_REDIRECT_PROMPT = "disableRedirectPrompt";

    protected WebView mWebView;
    protected ReaderManager mReaderManager;

    private String mUrl, mHtmlContent;
    private boolean mDisableRedirectPrompt;
    /**
     * Cleared by loadContent and set by the first report, so later callbacks of the same load are
     * dropped.
     */
    private boolean mContentLoadReported;
    private LoadingCallback mWebViewLoadListener, mWebViewContentLoadListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mReaderManager = ReaderManager.getInstance();
        Bundle args = getArguments();
        // Without arguments both strings stay null and loadContent reports INVALID_URL.
        if (args != null) {
            mUrl = args.getString(ARGS_URL);
            mHtmlContent = args.getString(ARGS_HTML_CONTENT);
            mDisableRedirectPrompt = args.getBoolean(ARGS_DISABLE_REDIRECT_PROMPT, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // ScrollWebView forwards its scroll callbacks to this fragment; the explicit
            // MATCH_PARENT params size it, as no layout is inflated.
            mWebView = new ScrollWebView(inflater.getContext(), this);
            mWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            WebSettings settings = mWebView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setDefaultTextEncodingName("utf-8");
            mWebView.setWebViewClient(new ContentWebViewClient());
            return mWebView;
        } catch (Exception ex) {
            Log.e(TAG, "WebView could not be created", ex);
            if (mWebViewLoadListener != null) {
                mWebViewLoadListener.failed(new ContentException(ContentException.Reason.EXCEPTION, TAG, ex));
            }
            return null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // mWebView is null when creation failed, so nothing is reported or loaded.
        if (mWebView == null) {
            return;
        }
        if (mWebViewLoadListener != null) {
            // Creation is reported before loadContent, so the listener can reach the WebView
            // through getWebView before its first load starts.
            mWebViewLoadListener.loaded(false);
        }
        loadContent();
    }

    protected void loadContent() {
        mContentLoadReported = false;
        // htmlContent wins over url; url then serves as the base URL against which relative links
        // in the HTML resolve.
        if (!TextUtils.isEmpty(mHtmlContent)) {
            mWebView.loadDataWithBaseURL(mUrl, mHtmlContent, "text/html", "utf-8", null);
        } else if (!TextUtils.isEmpty(mUrl)) {
            mWebView.loadUrl(mUrl);
        } else {
            // With neither argument, no WebView callback will ever fire, so the failure is
            // reported here.
            reportContentLoad(new ContentException(ContentException.Reason.INVALID_URL, TAG));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mWebView != null) {
            // Resumes the processing the WebView paused in onPause.
            mWebView.onResume();
        }
    }

    @Override
    public void onPause() {
        if (mWebView != null) {
            mWebView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        if (mWebView != null) {
            // Loading stops and the view leaves its parent before destroy, since a WebView is
            // destroyed only after removal from the view hierarchy.
            mWebView.stopLoading();
            if (mWebView.getParent() instanceof ViewGroup) {
                ((ViewGroup) mWebView.getParent()).removeView(mWebView);
            }
            mWebView.destroy();
            // Nulled so getWebView and the other null checks treat the view as gone.
            mWebView = null;
        }
        super.onDestroyView();
    }

    public WebView getWebView() {
        // Null before onCreateView, after onDestroyView, or when creation failed.
        return mWebView;
    }

    public void setWebViewLoadListener(LoadingCallback listener) {
        // Must be set before onCreateView to hear about creation or its failure.
        mWebViewLoadListener = listener;
    }

    public void setWebViewContentLoadListener(LoadingCallback listener) {
        // Must be set before the page finishes loading, or that load's report is lost.
        mWebViewContentLoadListener = listener;
    }

    /**
     * Applies the stored article text size ("user_preferences" / "article_text_size_key") through
     * the page's setFontSizeTo, when the page defines it.
     */
    public void adjustFontSize() {
        try {
            // SharedPreferences need a context; "26px" is used when no size is stored.
            if (mWebView != null && getContext() != null) {
                String size = getContext().getSharedPreferences("user_preferences", Context.MODE_PRIVATE)
                        .getString("article_text_size_key", "26px");
                // The typeof guard makes pages without setFontSizeTo ignore the call; the size is
                // inserted unescaped inside double quotes.
                mWebView.evaluateJavascript("if (typeof setFontSizeTo === 'function') { setFontSizeTo(\"" + size + "\"); }", null);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Decides for a link the user followed. Returns false to let the WebView load it: http(s)
     * links of a page loaded from "url". Anything else (links inside "htmlContent", mailto:, tel:,
     * other schemes) is handed to another app, after asking unless "disableRedirectPrompt" is set.
     */
    protected boolean overrideUrl(WebView view, Uri uri) {
        if (uri == null) {
            // A null URI counts as handled, so the WebView navigates nowhere.
            return true;
        }
        String scheme = uri.getScheme();
        boolean web = "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
        // For example, an https link in a page loaded from url returns false and the WebView
        // follows it, while the same link inside htmlContent goes to another app.
        if (web && TextUtils.isEmpty(mHtmlContent)) {
            return false;
        }
        // With no activity there is nothing to host the dialog, so the link opens at once.
        if (mDisableRedirectPrompt || getActivity() == null) {
            openExternally(uri);
        } else {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.webViewFragment_redirectTitle)
                    .setMessage(getString(R.string.webViewFragment_redirectMessage, uri.toString()))
                    .setPositiveButton(R.string.webViewFragment_redirectOpen, (dialog, which) -> openExternally(uri))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
        // True in every remaining branch, so the WebView never navigates, whatever the user picks
        // in the dialog.
        return true;
    }

    private void openExternally(Uri uri) {
        try {
            // The activity is preferred; the application context fallback needs
            // FLAG_ACTIVITY_NEW_TASK to start an activity outside one.
            Context context = getActivity() != null ? getActivity() : (mReaderManager != null ? mReaderManager.getApplicationContext() : null);
            if (context != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                if (getActivity() == null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
            }
        } catch (ActivityNotFoundException ex) {
            // With no app for the scheme, the failure is only logged.
            Log.e(TAG, "No app to open " + uri, ex);
        }
    }

    /**
     * Hook for subclasses, called by ScrollWebView after each scroll; it does nothing here.
     */
    protected void onWebViewScroll(int l, int t, int oldl, int oldt) {
    }

    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
    }

    private void reportContentLoad(ContentException ex) {
        // Keeps each load to a single report, whether success or failure.
        if (mContentLoadReported) {
            return;
        }
        mContentLoadReported = true;
        if (mWebViewContentLoadListener != null) {
            // A null exception means the page finished loading.
            if (ex == null) {
                mWebViewContentLoadListener.loaded(false);
            } else {
                mWebViewContentLoadListener.failed(ex);
            }
        }
    }

    private class ContentWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // onPageFinished can follow a main-frame error of the same load; the flag then keeps
            // the earlier failed report.
            reportContentLoad(null);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Failures of subresources such as images or scripts are ignored; a null request is
            // treated as the main frame.
            if (request == null || request.isForMainFrame()) {
                String description = error != null && error.getDescription() != null ? error.getDescription().toString() : null;
                Log.e(TAG, "Load failed: " + description);
                reportContentLoad(new ContentException(ContentException.Reason.INVALID_URL, description, TAG));
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Request-based variant used on newer platform versions; the String variant below
            // serves older ones, and both go through overrideUrl.
            return overrideUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return overrideUrl(view, url != null ? Uri.parse(url) : null);
        }
    }

    /**
     * A WebView that reports its scrolls to the fragment that made it.
     */
    private static class ScrollWebView extends WebView {

        private final WebViewFragment mFragment;

        ScrollWebView(Context context, WebViewFragment fragment) {
            super(context);
            mFragment = fragment;
        }

        @Override
        protected void onScrollChanged(int l, int t, int oldl, int oldt) {
            super.onScrollChanged(l, t, oldl, oldt);
            // Calls the fragment after super, so the hook sees the view's updated scroll position.
            mFragment.onWebViewScroll(l, t, oldl, oldt);
        }

        @Override
        protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
            super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
            mFragment.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        }
    }
}
