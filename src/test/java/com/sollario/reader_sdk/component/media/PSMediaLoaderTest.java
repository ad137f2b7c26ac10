/*
 * Robolectric tests that open the sample edition or an article through an ArticleScreen harness
 * with Share, Print and Puzzle menu items. They fire menu taps and reader actions, then inspect
 * the intents Robolectric records as started. ShadowPrintManager stands in for the system print
 * service and keeps job names in a static list, which setUp clears. The static ReaderManager load
 * listener is set by one test and reset in tearDown.
 */
package com.sollario.reader_sdk.component.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.View;
import android.webkit.WebView;

import com.sollario.feedapp.webview;
import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.listener.ReaderLoadListener;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.fragment.page.PageFragment;
import com.sollario.testing.ArticleScreen;
import com.sollario.testing.ReaderHost;
import com.sollario.testing.SampleEdition;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/** Share, print, the puzzle view, links and media overlays, from the readers of the five-page sample edition. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PSMediaLoaderTest.ShadowPrintManager.class)
public class PSMediaLoaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ArticleScreen screen;

    /** The system print service: records each job's name. */
    @Implements(PrintManager.class)
    public static class ShadowPrintManager {
        /**
         * Static because Robolectric creates the shadow instances itself; setUp clears the list so
         * each test sees only its own jobs.
         */
        static final List<String> sJobs = new ArrayList<>();

        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            sJobs.add(printJobName);
            // Returns no job; the tests only count and compare the job names.
            return null;
        }
    }

    @Before
    public void setUp() {
        ShadowPrintManager.sJobs.clear();
        // The menu titles passed here are the names that ArticleScreen.tap looks up.
        screen = new ArticleScreen(tmp.getRoot(), "Share", "Print", "Puzzle");
    }

    @After
    public void tearDown() {
        // Clears the static listener so failures from one test do not reach the next.
        ReaderManager.sReaderLoadListener = null;
        screen.close();
    }

    /** Moves the edition reader to the page and waits until it is shown. */
    private PageFragment goToPage(int pageNum) {
        // GOTOPAGE takes a 1-based page number while the adapter is 0-based, so page 2 is fragment
        // index 1.
        ArticleScreen.notify(new Action(Action.ActionName.GOTOPAGE, "test", Action.ActionParam.PAGE_NUM, pageNum));
        ReaderHost.waitFor(() -> {
            PageFragment page = (PageFragment) screen.editionReader().getPagesAdapter().getExistingFragment(pageNum - 1);
            // The page counts as shown once it is current, its fragment has a view, and its
            // progress bar is no longer visible.
            return screen.editionReader().getCurrentPageIndex() == pageNum - 1 && page != null && page.getView() != null
                    && page.getView().findViewById(R.id.progress_bar).getVisibility() != View.VISIBLE;
        });
        return (PageFragment) screen.editionReader().getPagesAdapter().getExistingFragment(pageNum - 1);
    }

    /**
     * Takes the next started activity off the queue, requires it to be a chooser, and returns the
     * intent wrapped inside it.
     */
    private static Intent chooserTarget(Activity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void sharingPageTwoOffersItsShareLink() {
        screen.openEdition();
        goToPage(2);
        ArticleScreen.tap(screen.edition.get(), "Share");
        // The shared text must contain the endpoint manager's share link for this edition and page
        // 2.
        String link = ReaderManager.getInstance().getEndpointManager().getShareLink(SampleEdition.EDITION_GUID, 2).toString();
        String text = chooserTarget(screen.edition.get()).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains(link));
    }

    @Test
    public void sharingAnArticleAttachesItsThumbnail() {
        // Article ids in the sample edition are the edition guid followed by the article suffix.
        Activity articles = screen.openArticle(SampleEdition.EDITION_GUID + "a2");
        ArticleScreen.webView(screen.page());
        ArticleScreen.tap(articles, "Share");
        // Peeks without consuming, because the share intent may start only after the thumbnail is
        // ready.
        ReaderHost.waitFor(() -> shadowOf(articles).peekNextStartedActivity() != null);
        Intent send = chooserTarget(articles);
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The thumbnail is shared as a content URI from the app's shareProvider authority.
        assertEquals("content", image.getScheme());
        assertEquals(RuntimeEnvironment.getApplication().getPackageName() + ".shareProvider", image.getAuthority());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("https://www.example.com/" + SampleEdition.EDITION_GUID + "a2"));
    }

    @Test
    public void printingPageThreeMakesOnePrintJob() {
        screen.openEdition();
        goToPage(3);
        ArticleScreen.tap(screen.edition.get(), "Print");
        // Exactly one job is printed, named after the app followed by " Document".
        assertEquals(List.of(RuntimeEnvironment.getApplication().getString(R.string.app_name) + " Document"), ShadowPrintManager.sJobs);
    }

    @Test
    public void puzzleOpensTheCrosswordInTheWebView() {
        screen.openEdition();
        ArticleScreen.tap(screen.edition.get(), "Puzzle");
        // Tapping Puzzle starts the app's webview activity.
        Intent intent = shadowOf(screen.edition.get()).getNextStartedActivity();
        assertEquals(webview.class.getName(), intent.getComponent().getClassName());
        // Builds that activity from the started intent, so its WebView loads the URL the intent
        // carries.
        webview puzzle = Robolectric.buildActivity(webview.class, intent).setup().get();
        WebView content = puzzle.findViewById(com.sollario.feedapp.R.id.webviewContent);
        assertTrue(shadowOf(content).getLastLoadedUrl().endsWith("/crossword-mini.html"));
        assertEquals(View.VISIBLE, puzzle.findViewById(com.sollario.feedapp.R.id.webviewNavBar).getVisibility());
    }

    @Test
    public void pageTwoShowsItsLinkOverlayAndATapOpensTheLink() {
        screen.openEdition();
        PageFragment page = goToPage(2);
        // Waits until an overlay whose content description ends in ": link" appears in the page
        // view.
        ReaderHost.waitFor(() -> ArticleScreen.find(page.getView(), v -> String.valueOf(v.getContentDescription()).endsWith(": link")) != null);
        View overlay = ArticleScreen.find(page.getView(), v -> String.valueOf(v.getContentDescription()).endsWith(": link"));
        // The overlay is the only child of its parent.
        assertEquals(1, ((android.view.ViewGroup) overlay.getParent()).getChildCount());
        overlay.performClick();
        // The link's ACTION_VIEW intent is recorded on the application rather than the edition
        // activity.
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://www.example.com/"), view.getData());
    }

    /** OPEN_EMAIL and OPEN_URI start the intents the reader builds; a link no app opens is reported to the load listener. */
    @Test
    public void linksStartTheirIntentsAndAnUnhandledOneIsReported() {
        List<ContentException> failures = new ArrayList<>();
        // Set before the edition opens, so any failure reported by the reader reaches this list.
        ReaderManager.sReaderLoadListener = new ReaderLoadListener() {
            @Override
            public void loaded() {
            }

            @Override
            public void failed(ContentException ce) {
                failures.add(ce);
            }
        };
        screen.openEdition();
        Activity edition = screen.edition.get();
        ArticleScreen.notify(new Action(Action.ActionName.OPEN_EMAIL, "test", Action.ActionParam.EMAIL, "desk@example.com"));
        Intent email = shadowOf(edition).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("desk@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        ArticleScreen.notify(new Action(Action.ActionName.OPEN_URI, "test", Action.ActionParam.URI, "https://www.example.com/a"));
        assertEquals(Uri.parse("https://www.example.com/a"), shadowOf(edition).getNextStartedActivity().getData());

        // With activity checking on, Robolectric throws ActivityNotFoundException when no activity
        // resolves an intent, so the unknown scheme below fails.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        int before = failures.size();
        ArticleScreen.notify(new Action(Action.ActionName.OPEN_URI, "test", Action.ActionParam.URI, "nosuchscheme://page"));
        // Exactly one failure is reported, wrapping the ActivityNotFoundException, and the edition
        // activity keeps running.
        assertEquals(before + 1, failures.size());
        assertTrue(failures.get(before).getInternalException() instanceof ActivityNotFoundException);
        assertFalse(edition.isFinishing());
    }
}
