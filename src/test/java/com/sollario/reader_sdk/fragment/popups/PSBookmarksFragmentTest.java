/*
 * Shows the saved-content screens in a bare AppCompatActivity while a ReaderHost serves the sample
 * edition. keep() marks pages through the bookmark manager and waits until the stored page
 * reflects the change. show() attaches a fragment and returns its list. waitForTitles polls until
 * the row titles match the expected ones in order. Opening a bookmark starts the reader, which the
 * test launches from the intent recorded on the caller.
 */
package com.sollario.reader_sdk.fragment.popups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.bookmarks.IBookmarkManager;
import com.sollario.reader_sdk.component.object.content.PageCollection;
import com.sollario.testing.ReaderHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PSBookmarksFragmentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ReaderHost host;
    private PageCollection edition;
    private AppCompatActivity caller;

    @Before
    public void setUp() {
        host = new ReaderHost(tmp.getRoot());
        edition = ReaderHost.edition();
        // The caller hosts the fragments, and its shadow records the activities they start.
        caller = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        host.server.stop();
    }

    @Test
    public void bookmarksScreenListsOpensAndRemovesBookmarks() {
        // Bookmarks pages 2 and 4, which should then be listed in page order.
        keep(true, 2, 4);
        RecyclerView list = show(PSBookmarksFragment.newInstance(null));
        waitForTitles(list, "Page 2", "Page 4");

        // Row 1 is "Page 4", as checked just above.
        list.getChildAt(1).performClick();
        // The reader is launched from the intent the fragment started, the way the app would
        // launch it.
        View reader = host.open(shadowOf(caller).getNextStartedActivity()).get().getWindow().getDecorView();
        assertEquals("4", host.event("editionLoaded").get("pageNumber"));
        // The footer counts one-based pages out of five.
        ReaderHost.waitFor(() -> "4 / 5".contentEquals(((TextView) reader.findViewById(R.id.footerPageNumber)).getText()));

        // A long click selects the "Page 2" row; removeSelected then deletes the selected
        // bookmarks.
        list.getChildAt(0).performLongClick();
        caller.findViewById(R.id.removeSelected).performClick();
        waitForTitles(list, "Page 4");
        assertFalse(ReaderHost.page(2).isBookmarked());
        assertTrue(ReaderHost.page(4).isBookmarked());
    }

    @Test
    public void savedPagesScreenListsAndRemovesAll() {
        // With false, the wait in keep checks isDownloaded, so page 3 is saved as a page rather
        // than bookmarked.
        keep(false, 3);
        RecyclerView list = show(PSDownloadedPagesFragment.newInstance(null));
        waitForTitles(list, "Page 3");

        Action removeAll = new Action(Action.ActionName.REMOVE_ALL_BOOKMARKS, "caller");
        // With TAB_NUM 1 the action is expected to clear the saved-pages list, as the checks below
        // require.
        removeAll.addParam(Action.ActionParam.TAB_NUM, 1);
        ReaderManager.getInstance().getActionManager().notify(removeAll);
        // No titles: waits until the list has no rows.
        waitForTitles(list);
        assertEquals(View.VISIBLE, caller.findViewById(R.id.noneAvailable).getVisibility());
        // Clearing the list must also clear the stored downloaded flag.
        ReaderHost.waitFor(() -> !ReaderHost.page(3).isDownloaded());
    }

    private void keep(boolean bookmark, int... pageNums) {
        IBookmarkManager bookmarks = ReaderManager.getInstance().getBookmarkManager();
        for (int pageNum : pageNums) {
            // Page numbers are one-based, so page 2 is getPages() index 1.
            bookmarks.toggleBookmark(edition.getPages().get(pageNum - 1), edition, bookmark);
            // Polls until the stored page shows the flag that matches the toggle, so each call
            // returns only after the write lands.
            ReaderHost.waitFor(() -> bookmark ? ReaderHost.page(pageNum).isBookmarked() : ReaderHost.page(pageNum).isDownloaded());
        }
    }

    private RecyclerView show(Fragment screen) {
        // commitNow attaches the fragment at once, so requireView works on the next line.
        caller.getSupportFragmentManager().beginTransaction().add(android.R.id.content, screen).commitNow();
        return screen.requireView().findViewById(R.id.savedContentList);
    }

    private static void waitForTitles(RecyclerView list, String... titles) {
        ReaderHost.waitFor(() -> {
            List<String> shown = new ArrayList<>();
            for (int i = 0; i < list.getChildCount(); i++) {
                shown.add(((TextView) list.getChildAt(i).findViewById(R.id.bookmarkTitle)).getText().toString());
            }
            // The comparison depends on order and counts only rows currently laid out as children
            // of the list.
            return shown.equals(List.of(titles));
        });
    }
}
