/*
 * Robolectric tests of the bookmark manager against a ReaderHost on a temporary folder, whose
 * server tearDown stops. The first saves pages from the reader's toolbar and reads the stored
 * pages back through ReaderHost.page; the others call toggleBookmark directly on the edition's
 * first page object. Each checks where the page file ends up on disk and what the stored row says
 * about bookmark and download state. On a failed move they also check the toast and that the flag
 * is reset.
 */
package com.sollario.reader_sdk.component.bookmarks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.sollario.feedapp.R;
import com.sollario.feedapp.activities.FlutterReaderContainerActivity;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.PageCollection;
import com.sollario.reader_sdk.component.object.content.SimpleContent;
import com.sollario.testing.ContentResult;
import com.sollario.testing.ReaderHost;
import com.sollario.testing.SampleEdition;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PSBookmarkManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ReaderHost host;

    @After
    public void tearDown() {
        host.server.stop();
    }

    @Test
    public void theReaderBookmarksAndSavesItsPages() {
        host = new ReaderHost(tmp.getRoot(), "Next", "Previous", "Bookmark");
        FlutterReaderContainerActivity reader = host.open(new ContentOptions()).get();
        ReaderHost.toolbarItem(reader, "Next").performClick();
        // The stored page 2 gets its path only once its file is fetched, so the test waits before
        // noting the original location.
        ReaderHost.waitFor(() -> ReaderHost.page(2).getFullPath() != null);
        File before = new File(ReaderHost.page(2).getFullPath());

        // Saving moves the file: the old one is gone and the new one lies in a different
        // directory.
        ReaderHost.toolbarItem(reader, "Save").performClick();
        ReaderHost.waitFor(() -> host.actions.contains(Action.ActionName.BOOKMARK_ADDED));
        BaseReaderPage page2 = ReaderHost.page(2);
        assertTrue(page2.isBookmarked());
        assertFalse(before.exists());
        assertTrue(new File(page2.getFullPath()).isFile());
        assertNotEquals(before.getParent(), new File(page2.getFullPath()).getParent());
        // The save event gives its values as strings, here the new bookmark state and page 2.
        assertEquals("true", host.event("save").get("bookmarkState"));
        assertEquals("2", host.event("save").get("pageNumber"));
        // The item is now found by its Saved label.
        ReaderHost.toolbarItem(reader, "Saved");

        ReaderHost.toolbarItem(reader, "Next").performClick();
        ReaderHost.toolbarItem(reader, "Next").performClick();
        // Save is tapped on the page that is shown
        ReaderHost.waitFor(() -> "4 / 5".contentEquals(((TextView) reader.findViewById(R.id.footerPageNumber)).getText()));
        ReaderHost.toolbarItem(reader, "Save").performClick();
        ReaderHost.waitFor(() -> ReaderHost.page(4).isBookmarked());
        ReaderHost.toolbarItem(reader, "Previous").performClick();
        ReaderHost.waitFor(() -> "3 / 5".contentEquals(((TextView) reader.findViewById(R.id.footerPageNumber)).getText()));
        // A download notified on page 3 marks it downloaded but leaves it unbookmarked, so
        // downloading is not saving.
        ReaderManager.getInstance().getActionManager().notify(new Action(Action.ActionName.DOWNLOAD_PAGE, "test"));
        ReaderHost.waitFor(() -> ReaderHost.page(3).isDownloaded());
        assertFalse(ReaderHost.page(3).isBookmarked());
    }

    @Test
    public void savingAPageObjectWithoutItsFileMovesTheStoredFile() {
        host = new ReaderHost(tmp.getRoot());
        PageCollection edition = ReaderHost.edition();
        BaseReaderPage page = (BaseReaderPage) edition.getPages().get(0);
        // the stored row names the fetched file, as the page fragment stores it; the edition's page object does not
        BaseReaderPage stored = ReaderHost.page(1);
        // Fetching the content and writing the stored page back makes its row name the fetched
        // file, whose path is then kept as cached.
        ContentResult<SimpleContent<?>> content = new ContentResult<>();
        ReaderManager.getInstance().getContentManager().getPageContent(stored, content);
        content.await();
        ContentResult<BaseReaderPage> written = new ContentResult<>();
        ReaderManager.getInstance().getContentManager().updatePage(stored, written);
        written.await();
        String cached = stored.getFullPath();
        // Expected destination: the page's updated content directory joined with the stored file
        // name.
        File saved = new File(ReaderManager.getInstance().getPathManager().getUpdatedPathForContent(page), stored.getFileName());
        IBookmarkManager bookmarks = ReaderManager.getInstance().getBookmarkManager();

        // The first toggle moves the file from its cached place to the saved one and marks the row
        // downloaded; the second moves it back and clears the flag.
        bookmarks.toggleBookmark(page, edition, false);
        ReaderHost.waitFor(() -> ReaderHost.page(1).isDownloaded());
        assertEquals(saved.getPath(), ReaderHost.page(1).getFullPath());
        assertTrue(saved.isFile());
        assertFalse(new File(cached).exists());
        bookmarks.toggleBookmark(page, edition, false);
        ReaderHost.waitFor(() -> !ReaderHost.page(1).isDownloaded());
        assertEquals(cached, ReaderHost.page(1).getFullPath());
        assertTrue(new File(cached).isFile());
    }

    @Test
    public void togglingTwiceRestoresThePageAndAFailedMoveResetsTheFlag() throws Exception {
        host = new ReaderHost(tmp.getRoot());
        PageCollection edition = ReaderHost.edition();
        BaseReaderPage page = (BaseReaderPage) edition.getPages().get(0);
        ContentResult<SimpleContent<?>> content = new ContentResult<>();
        ReaderManager.getInstance().getContentManager().getPageContent(page, content);
        content.await();
        // The page's path once its content is fetched, to which the second toggle must return it.
        String where = page.getFullPath();
        IBookmarkManager bookmarks = ReaderManager.getInstance().getBookmarkManager();

        bookmarks.toggleBookmark(page, edition, true);
        ReaderHost.waitFor(() -> host.actions.contains(Action.ActionName.BOOKMARK_ADDED));
        // Adding the bookmark moves the file away, so its old path no longer exists.
        assertFalse(new File(where).exists());
        bookmarks.toggleBookmark(page, edition, true);
        ReaderHost.waitFor(() -> host.actions.contains(Action.ActionName.BOOKMARK_REMOVED));
        assertFalse(ReaderHost.page(1).isBookmarked());
        assertEquals(where, page.getFullPath());
        assertTrue(new File(where).isFile());

        // a file where the bookmarks directory goes makes the move fail
        File kept = new File(RuntimeEnvironment.getApplication().getFilesDir(), "bookmarks/" + SampleEdition.EDITION_GUID);
        // Deleting the directory and touching the same path leaves a plain empty file there.
        FileUtils.deleteDirectory(kept);
        FileUtils.touch(kept);
        bookmarks.toggleBookmark(page, edition, true);
        String failure = RuntimeEnvironment.getApplication().getString(R.string.bookmarksManager_addBookmarkFailed);
        // The failure shows only through the toast text, after which neither the object nor the
        // stored row is bookmarked.
        ReaderHost.waitFor(() -> failure.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(page.isBookmarked());
        assertFalse(ReaderHost.page(1).isBookmarked());
    }
}
