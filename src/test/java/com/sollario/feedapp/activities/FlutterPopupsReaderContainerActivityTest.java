/*
 * Robolectric tests of the article reader activity that the edition reader opens, each on a fresh
 * ArticleScreen and each opening article a2. They read the HTML the article page handed its
 * WebView, press next or back, call the page's JavaScript bridge, feed the page non-article
 * content and offer it a link. They then check the footer, the saved text size, the result sent to
 * the edition reader, the error card and the host's call log. The load listener on ReaderManager
 * is static, so tearDown clears it before closing the screen.
 */
package com.sollario.feedapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.sollario.feedapp.ReaderPluginLauncher;
import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.object.content.ByteContent;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.PopupPage;
import com.sollario.reader_sdk.component.object.content.PageGroup;
import com.sollario.reader_sdk.component.listener.ReaderLoadListener;
import com.sollario.reader_sdk.fragment.page.popup.PopupPageFragment;
import com.sollario.testing.ArticleScreen;
import com.sollario.testing.ReaderHost;
import com.sollario.testing.SampleEdition;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The article reader opened from the edition reader on the sample edition (articles a1, a2 on page 2, a3 on page 4). */
@RunWith(RobolectricTestRunner.class)
public class FlutterPopupsReaderContainerActivityTest {
    /**
     * Page id of the second article: the edition GUID with "a2" appended, used both to open it and
     * to find its page in the reader's page groups.
     */
    private static final String A2 = SampleEdition.EDITION_GUID + "a2";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ArticleScreen screen;

    @Before
    public void setUp() {
        screen = new ArticleScreen(tmp.getRoot(), "TextSize", "Next");
    }

    @After
    public void tearDown() {
        ReaderManager.sReaderLoadListener = null;
        screen.close();
    }

    @Test
    public void openPopupShowsTheArticleWithTheSizeScript() {
        Activity articles = screen.openArticle(A2);
        // Indexes count from zero: a2 is the second of three articles, so index 1, which the
        // footer shows as 2 / 3.
        assertEquals(1, screen.reader().getCurrentPageIndex());
        // The shadow returns the data last passed to loadDataWithBaseURL, so this checks the HTML
        // the page built rather than anything rendered.
        String html = shadowOf(ArticleScreen.webView(screen.page())).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<h1>Story 2</h1><p>First paragraph of story 2.</p>"));
        // The HTML must carry window.setFontSizeTo as well as a call that sets 26px, so the
        // document sets the size itself.
        assertTrue(html, html.contains("window.setFontSizeTo") && html.contains("setFontSizeTo('26px');"));
        assertEquals(View.VISIBLE, screen.page().getView().findViewById(R.id.webViewContainer).getVisibility());
        assertEquals(articles.getString(R.string.view_all_articles), ((TextView) articles.findViewById(R.id.footerLabel)).getText().toString());
        assertEquals("2 / 3", ((TextView) articles.findViewById(R.id.footerPageNumber)).getText().toString());
    }

    @Test
    public void nextMovesToTheThirdArticle() {
        screen.openArticle(A2).onNextButtonClick();
        // The fragment for the new position may not exist yet when the index changes, so the wait
        // also needs a non-null page.
        ReaderHost.waitFor(() -> screen.reader().getCurrentPageIndex() == 2 && screen.page() != null);
        String html = shadowOf(ArticleScreen.webView(screen.page())).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<h1>Story 3</h1>"));
    }

    @Test
    public void increasingTheTextSizeSavesItAndResizesTheOtherArticles() throws Exception {
        screen.openArticle(A2);
        WebView webView = ArticleScreen.webView(screen.page());
        // Position 2 holds the third article; the adapter already has its fragment, whose WebView
        // must be resized too.
        WebView other = ArticleScreen.webView((PopupPageFragment) screen.reader().getPagesAdapter().getExistingFragment(2));
        Object bridge = shadowOf(webView).getJavascriptInterface("Android");
        // The bridge method runs on its own thread and is joined before waiting, as a JavaScript
        // interface call arrives off the main thread on a device.
        Thread javaBridge = new Thread(() -> ((PopupPageFragment.TextSizeChangeInterface) bridge).increaseTextSize("28px"));
        javaBridge.start();
        javaBridge.join();
        // The other article gets the new size through evaluated script with double quotes, unlike
        // the single-quoted call written into the HTML.
        ReaderHost.waitFor(() -> "setFontSizeTo(\"28px\")".equals(shadowOf(other).getLastEvaluatedJavascript()));
        assertEquals("28px", RuntimeEnvironment.getApplication().getSharedPreferences("user_preferences", Context.MODE_PRIVATE)
                .getString("article_text_size_key", null));
    }

    @Test
    public void backReturnsToTheArticlesPageInTheEditionReader() {
        screen.openArticle(A2).onBackPressed();
        Activity articles = screen.articles.get();
        assertEquals(Activity.RESULT_OK, shadowOf(articles).getResultCode());
        Intent result = shadowOf(articles).getResultIntent();
        assertEquals(2, result.getIntExtra("arg_parent_page", 0));
        // Robolectric does not pass results between activities, so the test destroys the article
        // activity and hands its result to the edition activity with receiveResult, under the
        // intent that started it.
        screen.articles.pause().stop().destroy();
        screen.articles = null;
        shadowOf(screen.edition.get()).receiveResult(screen.articleIntent, Activity.RESULT_OK, result);
        screen.edition.restart().resume();
        ReaderHost.waitFor(() -> screen.editionReader().getCurrentPageIndex() == 1);
    }

    /** As when the system restores the article reader in a new process, before any openReader call. */
    @Test
    public void withNoToolbarThemeTheArticleReaderStillOpens() {
        screen.openEdition();
        ReaderPluginLauncher.toolbarTheme = null;
        Activity articles = screen.openArticle(A2);
        assertEquals("2 / 3", ((TextView) articles.findViewById(R.id.footerPageNumber)).getText().toString());
    }

    /** An article page whose content is not an article's (PopupContentObject) shows the article error card and reports INVALID_ARTICLES. */
    @Test
    public void nonArticleContentShowsThePopupErrorCard() {
        screen.openArticle(A2);
        ArticleScreen.webView(screen.page());
        // A one-element array lets the anonymous listener hand the exception back, since captured
        // locals must be effectively final.
        ContentException[] failure = new ContentException[1];
        ReaderManager.sReaderLoadListener = new ReaderLoadListener() {
            @Override
            public void loaded() {
            }

            @Override
            public void failed(ContentException ex) {
                failure[0] = ex;
            }
        };
        // A copy of the shown a2 page that differs in its bookmark flag and carries a ByteContent,
        // which is not article content.
        PopupPage article = new PopupPage((PopupPage) screen.reader().getPageGroups().getPageById(A2));
        article.setIsBookmarked(!article.isBookmarked());
        article.setPageContent(new ByteContent());
        screen.page().update(new PageGroup(article));
        screen.page().loadContent();
        View card = screen.page().getView().findViewById(R.id.error_container);
        // The failure report and the visible card are awaited together, as either may come first.
        ReaderHost.waitFor(() -> failure[0] != null && card.getVisibility() == View.VISIBLE);
        assertEquals(ContentException.Reason.INVALID_ARTICLES, failure[0].getReason());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.reader_popupErrorCard_message),
                ((TextView) card.findViewById(R.id.errorCard_message)).getText().toString());
    }

    @Test
    public void unknownInfinityLinksAreSwallowed() {
        screen.openArticle(A2);
        WebView webView = ArticleScreen.webView(screen.page());
        int calls = screen.host.calls.size();
        // True means the WebView does not load the link itself; the null checks and the unchanged
        // call count show that no activity started and no host call was made for it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "infinity://bookmark"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertNull(shadowOf(screen.articles.get()).getNextStartedActivity());
        assertEquals(calls, screen.host.calls.size());
    }
}
