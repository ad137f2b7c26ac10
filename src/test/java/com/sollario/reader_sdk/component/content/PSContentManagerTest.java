/*
 * Robolectric tests of the content manager against a local ContentServer serving the sample
 * edition files written into a temporary folder. setUp writes and serves the files, initialises
 * ReaderManager with a PSEndpointManager and takes its content manager; tearDown stops the server.
 * Each call answers through a callback that ContentResult collects: await gives the value, or null
 * when the call failed, and failures holds the exceptions. The tests cover the publication's
 * edition list, edition pages and articles, page PDF content, moving a page file, and three
 * editions that fail.
 */
package com.sollario.reader_sdk.component.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.downloads2.PSEndpointManager;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ByteContent;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.component.object.content.PageCollection;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.object.content.ReaderPublication;
import com.sollario.reader_sdk.component.object.content.SimpleContent;
import com.sollario.stubs.ContentServer;
import com.sollario.testing.ContentResult;
import com.sollario.testing.SampleEdition;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class PSContentManagerTest {
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();
    private File mRoot;
    private ContentServer mServer;
    private IContentManager mContentManager;

    @Before
    public void setUp() throws Exception {
        mRoot = SampleEdition.write(mTmp.newFolder("server"));
        mServer = SampleEdition.serve(mRoot);
        ReaderManager.init(RuntimeEnvironment.getApplication(), new PSEndpointManager());
        mContentManager = ReaderManager.getInstance().getContentManager();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Fetches the sample edition with the given page type and casts it, as every test here expects
     * a ReaderEdition.
     */
    private ReaderEdition edition(String pageType) {
        ContentResult<PageCollection> result = new ContentResult<>();
        mContentManager.getEdition(SampleEdition.EDITION_GUID, pageType, result);
        return (ReaderEdition) result.await();
    }

    @Test
    public void getPublicationListsTheEditionsInServerOrder() {
        ContentOptions options = new ContentOptions();
        // The publication is looked up by the uniqueId in the options.
        options.uniqueId = SampleEdition.PUB_GUID;
        ContentResult<ReaderPublication> result = new ContentResult<>();
        mContentManager.getPublication(options, result);
        ReaderPublication publication = result.await();

        assertEquals(2, publication.getEditions().size());
        assertEquals(SampleEdition.EDITION_GUID, publication.getEditions().get(0).getId());
        // The order matches the server's list: the sample edition first, then the second.
        assertEquals(SampleEdition.EDITION2_GUID, publication.getEditions().get(1).getId());
    }

    @Test
    public void getEditionStoresPagesAndArticlesAndLaterAnswersFromTheDatabase() {
        // The server is stopped after the first pass, so the second pass can only be answered from
        // what the first one stored.
        for (int call = 0; call < 2; call++) {
            ReaderEdition edition = edition("popup");
            assertEquals(5, edition.getPages().size());
            // Five pages and three articles, with the publication's id.
            assertEquals(3, edition.getArticles().getPageList().size());
            assertEquals(SampleEdition.PUB_GUID, edition.getPublicationId());
            mServer.stop();
        }
    }

    @Test
    public void getPageContentGivesThePagePdf() {
        BaseReaderPage page = edition("normal").getPages().get(0);
        ContentResult<SimpleContent<?>> result = new ContentResult<>();
        mContentManager.getPageContent(page, result);
        SimpleContent<?> content = result.await();

        assertEquals(page.getId(), content.getId());
        // The first four bytes, read as ASCII, must be the %PDF signature that opens a PDF file.
        assertEquals("%PDF", new String(((ByteContent) content).getContent(), 0, 4, StandardCharsets.US_ASCII));
    }

    @Test
    public void moveContentMovesThePageFileAndStoresItsNewPlace() throws Exception {
        BaseReaderPage page = edition("normal").getPages().get(1);
        ContentResult<SimpleContent<?>> content = new ContentResult<>();
        mContentManager.getPageContent(page, content);
        // Where the page file lies after fetching; the move must leave this path empty.
        File before = new File(content.await().getFullPath());
        File target = mTmp.newFolder("moved");

        ContentResult<IContent> moved = new ContentResult<>();
        mContentManager.moveContent(page, target.getPath(), moved);
        moved.await();
        ContentOptions options = new ContentOptions();
        options.pageId = page.getId();
        ContentResult<BaseReaderPage> stored = new ContentResult<>();
        // The page is read back from the database by the id in the options, so the test checks the
        // stored path, not the in-memory page.
        mContentManager.getPageFromDb(SampleEdition.EDITION_GUID, options, stored);
        File after = new File(stored.await().getFullPath());

        assertFalse(before.exists());
        // Canonical files are compared so that different spellings of the same temporary directory
        // still match.
        assertEquals(target.getCanonicalFile(), after.getParentFile().getCanonicalFile());
        assertEquals("%PDF", FileUtils.readFileToString(after, StandardCharsets.US_ASCII).substring(0, 4));
    }

    @Test
    public void missingEditionFailsOnce() {
        ContentResult<PageCollection> result = new ContentResult<>();
        mContentManager.getEdition("nosuchedition", result);
        assertNull(result.await());
        // A missing edition gives a null result and a recorded failure.
        assertNotNull(result.failures.get(0));
    }

    @Test
    public void feedWithoutPageListFailsWithCacheError() throws Exception {
        // Valid JSON with an id and a name but no page list fails as CACHE_ERROR.
        FileUtils.writeStringToFile(new File(mRoot, "edition/ed0009/pages"), "{\"id\":\"ed0009\",\"name\":\"Empty\"}", StandardCharsets.UTF_8);
        ContentResult<PageCollection> result = new ContentResult<>();
        mContentManager.getEdition("ed0009", result);
        assertNull(result.await());
        assertEquals(ContentException.Reason.CACHE_ERROR, result.failures.get(0).getReason());
    }

    @Test
    public void malformedFeedFailsAsParseFailure() throws Exception {
        // Truncated JSON fails as PARSE_FAILED instead.
        FileUtils.writeStringToFile(new File(mRoot, "edition/ed0009/pages"), "{\"id\":", StandardCharsets.UTF_8);
        ContentResult<PageCollection> result = new ContentResult<>();
        mContentManager.getEdition("ed0009", result);
        assertNull(result.await());
        assertEquals(ContentException.Reason.PARSE_FAILED, result.failures.get(0).getReason());
    }
}
