package com.sollario.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sollario.feedapp.ReaderPluginLauncher;
import com.sollario.feedapp.activities.FlutterPopupsReaderContainerActivity;
import com.sollario.feedapp.activities.FlutterReaderContainerActivity;
import com.sollario.feedapp.models.toolbar.ToolbarItemModel;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.fragment.page.popup.PopupPageFragment;
import com.sollario.reader_sdk.fragment.reader.IReader;
import com.sollario.reader_sdk.fragment.reader.PSReader;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.function.Predicate;

/**
 * The sample edition open in the edition reader (ReaderHost), and the article reader opened from it
 * the way the app does: OPEN_POPUP, the edition reader paused, the intent it started run.
 */
public final class ArticleScreen {
    public final ReaderHost host;
    public ActivityController<FlutterReaderContainerActivity> edition;
    public ActivityController<FlutterPopupsReaderContainerActivity> articles;
    /** The intent the edition reader started the article reader with (for its result). */
    public Intent articleIntent;

    /** headerActions: the toolbar items of both readers (the launcher's readerHeader and articlePopOverHeader). */
    public ArticleScreen(File dir, String... headerActions) {
        host = new ReaderHost(dir, headerActions);
        ReaderPluginLauncher.articlePopOverHeader = ReaderPluginLauncher.readerHeader;
    }

    /** Opens the edition reader and waits until it holds the edition's articles. */
    public void openEdition() {
        edition = host.open(new ContentOptions());
        ReaderHost.waitFor(() -> ((ReaderEdition) editionReader().getPageCollection()).getArticles() != null);
    }

    /** Opens the edition (unless open), then the article reader on the article, and waits for its page. */
    public FlutterPopupsReaderContainerActivity openArticle(String articleId) {
        if (edition == null) openEdition();
        notify(new Action(Action.ActionName.OPEN_POPUP, "test", Action.ActionParam.POPUP_ID, articleId));
        ShadowActivity.IntentForResult[] started = {null};
        ReaderHost.waitFor(() -> (started[0] = shadowOf(edition.get()).getNextStartedActivityForResult()) != null);
        articleIntent = started[0].intent;
        shadowOf(edition.get()).clearNextStartedActivities();
        edition.pause().stop();
        articles = Robolectric.buildActivity(FlutterPopupsReaderContainerActivity.class, new Intent(articleIntent)).setup();
        shadowOf(articles.get()).setIsTaskRoot(false);
        ReaderHost.waitFor(() -> page() != null && page().getView() != null);
        return articles.get();
    }

    public static void notify(Action action) {
        ReaderManager.getInstance().getActionManager().notify(action);
    }

    public PSReader<?> editionReader() {
        return (PSReader<?>) edition.get().getSupportFragmentManager().findFragmentByTag("arg_reader_fragment");
    }

    /** The article reader. */
    public PSReader<?> reader() {
        return (PSReader<?>) articles.get().getSupportFragmentManager().findFragmentByTag("arg_reader_fragment");
    }

    /** The article page at the reader's current position. */
    public PopupPageFragment page() {
        IReader<?> reader = reader();
        return reader == null || reader.getPagesAdapter() == null ? null
                : (PopupPageFragment) reader.getPagesAdapter().getExistingFragment(reader.getCurrentPageIndex());
    }

    /** Waits until the page's HTML is in its web view, then finishes the load as the engine would. */
    public static WebView webView(PopupPageFragment page) {
        ReaderHost.waitFor(() -> page.getView() != null && find(page.getView(), v -> v instanceof WebView
                && shadowOf((WebView) v).getLastLoadDataWithBaseURL() != null) != null);
        WebView webView = (WebView) find(page.getView(), v -> v instanceof WebView);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl());
        shadowOf(Looper.getMainLooper()).idle();
        return webView;
    }

    /** Taps the toolbar item of that value (its ToolbarItemModel tag) on the activity's navigation bar. */
    public static void tap(Activity activity, String value) {
        find(activity.findViewById(com.sollario.feedapp.R.id.navigationBar),
                v -> v.getTag() instanceof ToolbarItemModel && value.equals(((ToolbarItemModel) v.getTag()).value)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static View find(View view, Predicate<View> test) {
        if (test.test(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), test);
                if (found != null) return found;
            }
        }
        return null;
    }

    public void close() {
        if (articles != null) articles.pause().stop().destroy();
        if (edition != null) edition.destroy();
        host.server.stop();
    }
}
