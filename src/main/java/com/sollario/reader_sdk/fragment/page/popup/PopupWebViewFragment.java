/*
 * Handles link taps and scrolling inside a popup web view. URLs with the "infinity" scheme become
 * share, print or text-to-speech calls on a listener supplied from outside, and other URLs go to
 * the parent's handling. Scroll direction drives the navigation bar: scrolling down posts an
 * action that hides it, while scrolling up or overscrolling at the top posts one that shows it.
 * These actions go through the reader manager's action manager and are skipped when there is no
 * reader manager.
 */
package com.sollario.reader_sdk.fragment.page.popup;

import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.fragment.WebViewFragment;

public class PopupWebViewFragment extends WebViewFragment {
    private static final String TAG = "PS_" + PopupWebViewFragment.class.getSimpleName();

    public static final String ARGS_POPUP_CONTENT = "popupContent";
    private PopupPageFragment.ArticleInteractionListener mArticleInteractionListener;

    @Override
    protected boolean overrideUrl(WebView view, Uri uri) {
        try {
            if ("infinity".equalsIgnoreCase(uri.getScheme())) {
                String host = uri.getHost();
                if ("share".equalsIgnoreCase(host)) {
                    if (mArticleInteractionListener != null) {
                        mArticleInteractionListener.share();
                    }
                } else if ("print".equalsIgnoreCase(host)) {
                    if (mArticleInteractionListener != null) {
                        mArticleInteractionListener.print();
                    }
                } else if ("texttospeech".equalsIgnoreCase(host)) {
                    if (mArticleInteractionListener != null) {
                        mArticleInteractionListener.textToSpeech();
                    }
                }
                // True is returned for any host under this scheme, so an unknown host or a missing
                // listener means the link is consumed silently instead of being loaded.
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.overrideUrl(view, uri);
    }

    public PopupPageFragment.ArticleInteractionListener getArticleInteractionListener() {
        return mArticleInteractionListener;
    }

    public void setArticleInteractionListener(PopupPageFragment.ArticleInteractionListener articleInteractionListener) {
        mArticleInteractionListener = articleInteractionListener;
    }

    @Override
    protected void onWebViewScroll(int l, int t, int oldl, int oldt) {
        if (mWebView == null)
            return;
        // t is the new vertical offset. For example, t=120 with oldt=80 means the user scrolled
        // down, so the bar is hidden. Equal offsets, as in a purely horizontal scroll, post
        // nothing.
        if (t > oldt) {
            if (mReaderManager != null) {
                Action toggleNavAction = new Action(Action.ActionName.TOGGLE_NAVBAR_VISIBILITY, TAG);
                toggleNavAction.addParam(Action.ActionParam.VISIBILITY, View.GONE);
                mReaderManager.getActionManager().notify(toggleNavAction);
            }
        } else if (t < oldt) {
            if (mReaderManager != null) {
                Action toggleNavAction = new Action(Action.ActionName.TOGGLE_NAVBAR_VISIBILITY, TAG);
                toggleNavAction.addParam(Action.ActionParam.VISIBILITY, View.VISIBLE);
                mReaderManager.getActionManager().notify(toggleNavAction);
            }
        }
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        // A vertical offset of 0 shows the bar again even if no upward scroll event came first. A
        // horizontal overscroll with scrollY at 0 also triggers it.
        if (scrollY == 0) {
            //at top
            if (mReaderManager != null) {
                Action toggleNavAction = new Action(Action.ActionName.TOGGLE_NAVBAR_VISIBILITY, TAG);
                toggleNavAction.addParam(Action.ActionParam.VISIBILITY, View.VISIBLE);
                mReaderManager.getActionManager().notify(toggleNavAction);
            }
        }
    }
}
