/*
 * Opens the reader on the five-page sample edition through ReaderHost and records every action
 * sent to the action manager. Tests move the pager directly or send navigation actions through
 * send(), which idles the main looper, and then check the page fragments. shownPages gives the
 * page count of the PDF loaded in a fragment, -1 if none; showPage waits for a fragment to load
 * its PDF. assertPageChanged checks the newest PAGE_CHANGED action. In landscape the cover shows
 * alone and later pages pair up, unless fit to width is on.
 */
package com.sollario.reader_sdk.fragment.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.pdftron.pdf.PDFViewCtrl;
import com.sollario.feedapp.activities.FlutterReaderContainerActivity;
import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.action.Action.ActionName;
import com.sollario.reader_sdk.component.action.Action.ActionParam;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.testing.ReaderHost;
import com.sollario.testing.SampleEdition;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The edition reader, opened on the sample edition in FlutterReaderContainerActivity as the
 * launcher opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class PSReaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ReaderHost host;
    private ActivityController<FlutterReaderContainerActivity> activity;
    private PSPopupsReader reader;
    /**
     * Filled in arrival order by the observer, so the last PAGE_CHANGED in it is the newest.
     */
    private final List<Action> actions = new ArrayList<>();

    @Before
    public void setUp() {
        host = new ReaderHost(tmp.getRoot());
        // The observer is added before opening the reader, so EDITION_OPENED is captured too.
        ReaderManager.getInstance().getActionManager().addObserver(actions::add);
    }

    @After
    public void tearDown() {
        host.server.stop();
    }

    @Test
    public void portraitReportsTheOpeningAndShowsEachPageAloneInADocumentOfOnePage() {
        open(new ContentOptions());
        // The opening must be reported exactly once.
        assertEquals(1, actions.stream().filter(action -> action.getName() == ActionName.EDITION_OPENED).count());
        // In portrait there is one pager item per page, and each shows a document of one page.
        assertEquals(5, reader.getPagesAdapter().getCount());
        for (int i = 0; i < 5; i++) {
            assertEquals(1, showPage(i));
        }
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeShowsTheCoverAloneThenSpreadsOfTwoPages() {
        open(new ContentOptions());
        // Three items: the cover alone, then pages 2–3 and 4–5.
        assertEquals(3, reader.getPagesAdapter().getCount());
        assertEquals(1, showPage(0));
        assertEquals(2, showPage(1));
        assertEquals(2, showPage(2));
    }

    @Test
    public void navigationActionsMoveThePagerAndReportThePage() {
        open(new ContentOptions());
        send(ActionName.OPEN_NEXT_PAGE, null, null);
        // Next from index 0 goes to index 1 (page 2), which is neither first nor last.
        assertPageChanged(1, 2, false, false);
        send(ActionName.GOTOPAGE, ActionParam.PAGE_NUM, 5);
        // Page 5 is at index 4 and is the last page.
        assertPageChanged(4, 5, false, true);
        send(ActionName.OPEN_PREVIOUS_PAGE, null, null);
        assertPageChanged(3, 4, false, false);
        send(ActionName.GOTOPAGE, ActionParam.PAGE_NUM, 1);
        // Page 1 at index 0 is reported as the first page.
        assertPageChanged(0, 1, true, false);
    }

    @Test
    @Config(qualifiers = "land")
    public void fitToWidthInLandscapeTurnsSpreadsIntoSinglePagesKeepingThePage() {
        open(new ContentOptions());
        send(ActionName.GOTOPAGE, ActionParam.PAGE_NUM, 4);
        // the last spread holds pages 4 and 5
        assertPageChanged(2, 4, false, true);
        send(ActionName.TOGGLE_FIT_TO_WIDTH, null, null);
        // Fit to width gives one item per page again, so the count rises from 3 to 5.
        ReaderHost.waitFor(() -> reader.getPagesAdapter().getCount() == 5);
        // The reader stays on page 4, now at index 3.
        assertEquals(3, reader.getViewPager().getCurrentItem());
        assertEquals(1, showPage(3));
    }

    @Test
    public void opensOnThePageOfTheOptionsPageId() {
        ContentOptions options = new ContentOptions();
        // Page 3 of the edition, which should open at pager index 2.
        options.pageId = SampleEdition.EDITION_GUID + "p3";
        open(options);
        assertEquals(2, reader.getViewPager().getCurrentItem());
        assertEquals(3, reader.getCurrentPage().getPageNum());
    }

    @Test
    public void reopeningUsesTheReadingPositionSavedOnPause() {
        open(new ContentOptions());
        send(ActionName.GOTOPAGE, ActionParam.PAGE_NUM, 4);
        // Pausing saves the reading position; the activity is destroyed before the second open
        // reads it.
        activity.pause().stop().destroy();
        open(new ContentOptions());
        // Index 3 is page 4, the page reached before pausing.
        assertEquals(3, reader.getViewPager().getCurrentItem());
    }

    @Test
    public void aMissingPagePdfShowsTheErrorCardAndRefreshRetries() {
        // Page 2's PDF inside the unpacked zip; moving it aside makes the page's document missing.
        File pdf = new File(tmp.getRoot(), "zip/" + SampleEdition.EDITION_GUID + "/pages/" + SampleEdition.EDITION_GUID + "p2.pdf");
        File aside = new File(tmp.getRoot(), "p2.pdf");
        assertTrue(pdf.renameTo(aside));
        open(new ContentOptions());
        // Index 1 is page 2, the page whose PDF was moved.
        reader.getViewPager().setCurrentItem(1);
        View page = reader.getPagesAdapter().getExistingFragment(1).getView();
        View errorCard = page.findViewById(R.id.error_container);
        ReaderHost.waitFor(() -> errorCard.getVisibility() == View.VISIBLE);
        // -1 means the page's view has no document loaded.
        assertEquals(-1, shownPages(1));

        // The file is put back before refresh, so the retry can load it.
        assertTrue(aside.renameTo(pdf));
        page.findViewById(R.id.errorCard_refresh).performClick();
        ReaderHost.waitFor(() -> shownPages(1) == 1);
        assertEquals(View.GONE, errorCard.getVisibility());
    }

    private void open(ContentOptions options) {
        activity = host.open(options);
        // The reader fragment is found by the tag the container adds it under.
        reader = (PSPopupsReader) activity.get().getSupportFragmentManager().findFragmentByTag("arg_reader_fragment");
    }

    private void send(ActionName name, ActionParam param, Object value) {
        // When param is null the action is built without a parameter, and value is ignored.
        ReaderManager.getInstance().getActionManager().notify(param == null ? new Action(name, "test") : new Action(name, "test", param, value));
        // Runs the tasks the action posted, so the pager and PAGE_CHANGED are updated before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the pager to the index and waits until that page shows a document; its page count. */
    private int showPage(int index) {
        reader.getViewPager().setCurrentItem(index);
        // Waits until the fragment at that index has a document loaded.
        ReaderHost.waitFor(() -> shownPages(index) > 0);
        return shownPages(index);
    }

    /** Page count of the document shown by the page fragment at the pager index; -1 while none. */
    private int shownPages(int index) {
        Fragment page = reader.getPagesAdapter().getExistingFragment(index);
        // Null while the fragment is not yet created or its view is not yet inflated.
        PDFViewCtrl view = page != null && page.getView() != null ? page.getView().findViewById(R.id.pdfViewCtrl) : null;
        try {
            return view != null && view.getDoc() != null ? view.getDoc().getPageCount() : -1;
        } catch (Exception e) {
            return -1;
        }
    }

    private void assertPageChanged(int index, int pageNum, boolean first, boolean last) {
        assertEquals(index, reader.getViewPager().getCurrentItem());
        Action changed = null;
        for (Action action : actions) {
            // Keeps overwriting, so changed ends as the newest PAGE_CHANGED; if none was recorded,
            // it stays null and the getParam call below throws, failing the test.
            if (action.getName() == ActionName.PAGE_CHANGED) changed = action;
        }
        assertEquals(pageNum, changed.getParam(ActionParam.PAGE_NUM));
        assertEquals(first, changed.getParam(ActionParam.IS_FIRSTPAGE));
        assertEquals(last, changed.getParam(ActionParam.IS_LASTPAGE));
    }
}
