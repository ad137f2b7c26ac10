/*
 * Robolectric tests that drive edition downloads from a stub server holding the sample edition,
 * then check what the edition manager, the content manager and the disk hold afterwards. setUp
 * writes the sample files to a temporary folder and serves them. It initialises the ReaderManager
 * singleton, records every action name the action manager reports, and waits until the edition
 * manager has loaded its stored downloads. Each test starts a download through get, the download
 * dialog or addDownloadListener and blocks on a Progress listener. It then asserts on the download
 * state, the stored database entry, the reported actions and the files written.
 */
package com.sollario.reader_sdk.component.downloads2.edition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.widget.TextView;

import com.sollario.downloads.cache.BufferedDiskBasedCache;
import com.sollario.feedapp.R;
import com.sollario.feedapp.custom_views.DownloadEditionDialog;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.downloads2.PSEndpointManager;
import com.sollario.reader_sdk.component.downloads2.edition.PSEditionManager.PSDownloadState;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ByteContent;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.component.object.content.PageCollection;
import com.sollario.reader_sdk.component.object.content.PopupContentObject;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.object.content.SimpleContent;
import com.sollario.reader_sdk.component.object.db.EditionDatabase;
import com.sollario.stubs.ContentServer;
import com.sollario.testing.ContentResult;
import com.sollario.testing.SampleEdition;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class PSEditionManagerTest {
    /**
     * Gives each test a fresh folder, which becomes the root the stub server serves from.
     */
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();
    /**
     * Root of the written sample edition; the corrupt-zip test overwrites a zip below it before
     * downloading.
     */
    private File mRoot;
    private ContentServer mServer;
    private Application mApp;
    private IEditionManager mEditionManager;
    private IContentManager mContentManager;
    /**
     * A thread-safe list, so the observer can add names from whatever thread it runs on while the
     * test thread reads them.
     */
    private final List<Action.ActionName> mActions = new CopyOnWriteArrayList<>();

    /**
     * Records what an edition download reports.
     */
    private static class Progress extends ContentResult<IContent> implements IContentManager.IContentProgressListener {
        /**
         * Every progress value in arrival order; the first test checks that the values never
         * decrease and that the last one is 100.
         */
        final List<Integer> values = new CopyOnWriteArrayList<>();

        /**
         * Records only the value; the url and state are ignored here and used only by the
         * subclasses in later tests.
         */
        @Override
        public void progressUpdate(String url, int progress, PSDownloadState state) {
            values.add(progress);
        }
    }

    @Before
    public void setUp() throws Exception {
        // The files must exist before serve is given their root.
        mRoot = SampleEdition.write(mTmp.newFolder("server"));
        mServer = SampleEdition.serve(mRoot);
        mApp = RuntimeEnvironment.getApplication();
        ReaderManager.init(mApp, new PSEndpointManager());
        // Registered before any download starts, so the started, finished, failed and deleted
        // actions are all captured.
        ReaderManager.getInstance().getActionManager().addObserver(action -> mActions.add(action.getName()));
        mEditionManager = ReaderManager.getInstance().getEditionManager();
        mContentManager = ReaderManager.getInstance().getContentManager();
        // The manager takes listeners once it has read the stored downloads.
        ContentResult.idleUntil(() -> mEditionManager.getDownloads() != null);
    }

    @After
    public void tearDown() {
        // The first test has already stopped the server part way through, to prove the edition
        // reads offline.
        mServer.stop();
    }

    /**
     * Starts a download that is expected to fail. It requires a null result and the FAILURE state
     * for the guid. It also requires a DOWNLOAD_EDITION_FAILED action, and it returns the first
     * exception given to the listener.
     */
    private ContentException downloadFailure(String editionGuid) {
        Progress progress = new Progress();
        mEditionManager.get(editionGuid, SampleEdition.PUB_GUID, progress);
        assertNull(progress.await());
        // Polls the manager's own state separately from the listener result, until it reads
        // FAILURE.
        ContentResult.idleUntil(() -> mEditionManager.getState(editionGuid) == PSDownloadState.FAILURE);
        assertTrue(mActions.contains(Action.ActionName.DOWNLOAD_EDITION_FAILED));
        return progress.failures.get(0);
    }

    /**
     * Reads the edition back through the content manager; the cast is needed for isDownloaded and
     * getArticles.
     */
    private ReaderEdition storedEdition() {
        ContentResult<PageCollection> edition = new ContentResult<>();
        mContentManager.getEdition(SampleEdition.EDITION_GUID, "popup", edition);
        return (ReaderEdition) edition.await();
    }

    /**
     * Blocks until the content manager delivers the content of one page or article.
     */
    private SimpleContent<?> content(BaseReaderPage page) {
        ContentResult<SimpleContent<?>> content = new ContentResult<>();
        mContentManager.getPageContent(page, content);
        return content.await();
    }

    /**
     * Runs the DAO query on a separate single-thread executor and blocks on its result; null means
     * no download entry remains for the edition.
     */
    private Object storedEntry() throws Exception {
        return Executors.newSingleThreadExecutor().submit(() -> EditionDatabase.create(mApp).editionDao()
                .getDownloadEntry(SampleEdition.EDITION_GUID)).get();
    }

    /**
     * Recursively scans both the files and cache directories for names that start with the prefix,
     * and returns them all.
     */
    private List<File> filesNamed(String name) {
        List<File> found = new ArrayList<>();
        for (File dir : new File[]{mApp.getFilesDir(), mApp.getCacheDir()}) {
            for (File file : FileUtils.listFiles(dir, TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE)) {
                if (file.getName().startsWith(name)) found.add(file);
            }
        }
        return found;
    }

    @Test
    public void acceptedOfferDownloadsTheEditionForOfflineReading() throws Exception {
        // A set-up activity is needed so the dialog can be its content view and respond to clicks.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DownloadEditionDialog dialog = new DownloadEditionDialog(activity);
        activity.setContentView(dialog);
        dialog.setEditionGuid(SampleEdition.EDITION_GUID);
        dialog.findViewById(R.id.downloadDialogDownload).performClick();
        Progress progress = new Progress();
        // The click has already started the download; this listener joins the running download and
        // receives its remaining progress and result.
        mEditionManager.addDownloadListener(SampleEdition.EDITION_GUID, progress);
        assertNotNull(progress.await());

        // Comparing a sorted copy with the original proves the order never went backwards: [10,
        // 50, 100] passes, while [10, 60, 50, 100] fails.
        List<Integer> sorted = new ArrayList<>(progress.values);
        Collections.sort(sorted);
        assertEquals(sorted, progress.values);
        assertEquals(100, (int) sorted.get(sorted.size() - 1));
        assertEquals(PSDownloadState.SUCCESS, mEditionManager.getState(SampleEdition.EDITION_GUID));
        // Gives the dialog time to show its done message after the download succeeds.
        ContentResult.idleFor(300);
        assertEquals(mApp.getString(R.string.screen_downloadDialog_done), ((TextView) dialog.findViewById(R.id.downloadDialogMessage)).getText().toString());
        assertTrue(mActions.contains(Action.ActionName.DOWNLOAD_EDITION_STARTED));
        assertTrue(mActions.contains(Action.ActionName.DOWNLOAD_EDITION_FINISHED));
        // Builds the zip URL the same way as the endpoint paths, and turns it into the cache file
        // name. An empty result means no copy of the zip is left in the files or cache
        // directories.
        String zipUrl = PSEndpointManager.BASE_URL_PAGES_HTTPS + "/SDKZipsV2/" + SampleEdition.PUB_GUID + "/" + SampleEdition.EDITION_GUID + "_and.zip";
        assertEquals(Collections.emptyList(), filesNamed(BufferedDiskBasedCache.getFilenameForKey(zipUrl)));

        // With the server gone, every read below must come from the unpacked files.
        mServer.stop();
        ReaderEdition edition = storedEdition();
        assertTrue(edition.isDownloaded());
        String folder = ReaderManager.getInstance().getPathManager().getCurrentPathForContent(edition);
        // The sample edition has five pages and three articles.
        assertEquals(5, edition.getPages().size());
        for (BaseReaderPage page : edition.getPages()) {
            SimpleContent<?> pdf = content(page);
            assertTrue(pdf.getFullPath().startsWith(folder));
            // Each page's content lies inside the edition folder and starts with the PDF magic
            // bytes.
            assertEquals("%PDF", new String(((ByteContent) pdf).getContent(), 0, 4, StandardCharsets.US_ASCII));
        }
        List<BaseReaderPage> articles = edition.getArticles().getPageList();
        assertEquals(3, articles.size());
        for (BaseReaderPage article : articles) {
            assertTrue(article.isDownloaded());
            SimpleContent<?> story = content(article);
            assertTrue(story.getFullPath().startsWith(folder));
            // Article content comes back as a PopupContentObject with a non-empty headline.
            assertFalse(((PopupContentObject) story).getHeadline().isEmpty());
        }
    }

    @Test
    public void removeDeletesTheEditionButKeepsABookmarkedPage() throws Exception {
        Progress progress = new Progress();
        mEditionManager.get(SampleEdition.EDITION_GUID, SampleEdition.PUB_GUID, progress);
        assertNotNull(progress.await());
        ReaderEdition edition = storedEdition();
        // The third page is bookmarked and saved before removal. The first page is not, so after
        // removal only the first page's file should be gone.
        BaseReaderPage kept = edition.getPages().get(2);
        File keptFile = new File(content(kept).getFullPath());
        kept.setIsBookmarked(true);
        ContentResult<BaseReaderPage> bookmarked = new ContentResult<>();
        mContentManager.updatePage(kept, bookmarked);
        bookmarked.await();
        File dropped = new File(content(edition.getPages().get(0)).getFullPath());

        ContentResult<PageCollection> removed = new ContentResult<>();
        mEditionManager.remove(SampleEdition.EDITION_GUID, removed);
        assertNotNull(removed.await());
        // Waits for the deletion work to settle before checking the state, the database and the
        // files.
        ContentResult.idleFor(500);

        assertNull(mEditionManager.getState(SampleEdition.EDITION_GUID));
        assertNull(storedEntry());
        // The deletion must be reported exactly once, not repeated.
        assertEquals(1, Collections.frequency(mActions, Action.ActionName.DELETED_EDITION));
        assertTrue(keptFile.isFile());
        assertFalse(dropped.exists());
    }

    @Test
    public void zipThatIsNotFoundEndsInFailure() {
        // The reason expected for a download of the second sample edition is INVALID_URL.
        assertEquals(ContentException.Reason.INVALID_URL, downloadFailure(SampleEdition.EDITION2_GUID).getReason());
    }

    @Test
    public void corruptZipEndsInZipError() throws Exception {
        // The server still answers with this file, but its content is text, so unpacking fails
        // with ZIP_ERROR.
        File zip = new File(mRoot, "SDKZipsV2/" + SampleEdition.PUB_GUID + "/" + SampleEdition.EDITION_GUID + "_and.zip");
        FileUtils.writeStringToFile(zip, "not a zip", StandardCharsets.US_ASCII);
        assertEquals(ContentException.Reason.ZIP_ERROR, downloadFailure(SampleEdition.EDITION_GUID).getReason());
    }

    @Test
    public void cancelClearsTheState() throws Exception {
        // Keeps the download blocked inside its DOWNLOADING callback until the cancellation has
        // finished.
        CountDownLatch release = new CountDownLatch(1);
        Progress progress = new Progress() {
            @Override
            public void progressUpdate(String url, int value, PSDownloadState state) {
                // Holds the download at its first step.
                if (state == PSDownloadState.DOWNLOADING) {
                    try {
                        release.await();
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        };
        mEditionManager.get(SampleEdition.EDITION_GUID, SampleEdition.PUB_GUID, progress);
        // Waits until the download has reached the step the listener blocks on.
        ContentResult.idleUntil(() -> mEditionManager.getState(SampleEdition.EDITION_GUID) == PSDownloadState.DOWNLOADING);

        mEditionManager.cancelDownload(SampleEdition.EDITION_GUID, SampleEdition.EDITION_GUID);
        // The downloads manager no longer listing the edition shows the cancellation has taken
        // effect.
        ContentResult.idleUntil(() -> ReaderManager.getInstance().getDownloadsManager().queryBigDownloads(SampleEdition.EDITION_GUID) == null);
        // Releases the blocked callback only after cancelling, so the download resumes into a
        // cancelled state.
        release.countDown();
        ContentResult.idleFor(500);

        assertNull(mEditionManager.getState(SampleEdition.EDITION_GUID));
        assertNull(storedEntry());
        // After a cancel, the listener gets neither a result nor a failure.
        assertTrue(progress.delivered.isEmpty() && progress.failures.isEmpty());
        assertTrue(mActions.contains(Action.ActionName.DELETED_EDITION));
    }

    @Test
    public void removingAnEditionWhileAnotherIsProcessedFinishesEachOnce() {
        // Loads the second edition's collection without downloading it, so it can be removed while
        // the first edition is processed.
        ContentResult<PageCollection> other = new ContentResult<>();
        mContentManager.getEdition(SampleEdition.EDITION2_GUID, other);
        PageCollection edition2 = other.await();
        ContentResult<PageCollection> removed = new ContentResult<>();
        AtomicBoolean removing = new AtomicBoolean();
        // Calls super so values are still recorded. getAndSet lets only the first value above 75
        // start the removal; for example, with 80 and then 90 only 80 triggers it.
        Progress progress = new Progress() {
            @Override
            public void progressUpdate(String url, int value, PSDownloadState state) {
                super.progressUpdate(url, value, state);
                // past 75 the edition's pages are being processed
                if (value > 75 && !removing.getAndSet(true)) mEditionManager.remove(edition2, removed);
            }
        };
        mEditionManager.get(SampleEdition.EDITION_GUID, SampleEdition.PUB_GUID, progress);

        assertNotNull(progress.await());
        assertNotNull(removed.await());
        // Progress must still reach 100 and end there, even though a removal ran in between.
        assertEquals(100, (int) Collections.max(progress.values));
        assertEquals(100, (int) progress.values.get(progress.values.size() - 1));
    }
}
