/*
 * Builds a version-1 SQLite file by hand under the name the app's ContentDatabase opens, then
 * opens it through ContentDatabase.create, which must upgrade it, and checks through the DAOs that
 * the rows survived. The edition row must keep its publication id and page count. The two page
 * rows must be split by type: the 'normal' page stays readable through the page DAO, while the
 * 'popup' row is found only through the popup DAO and keeps its parent page.
 */
package com.sollario.reader_sdk.component.object.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContentDatabaseMigrationTest {

    private static final String PAGE_COLUMNS = "id, loadedSafely, mediaObjects, mediaObjectsFileName, mediaObjectsUrl, pageFileName, preview, suggestDoublePageMode, thumbnailFileName, thumbnailUrl, viewId, editionGuid, name, pageCount, pageNum, parentPage, uniqueId, iosPid, displayName, contentDir, contentType, fileName, isBookmarked, isDownloaded, pageType, url, key, isFromZip, isEncrypted";

    @Test
    public void version1DatabaseMigratesToVersion3AndKeepsRows() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The file goes at the app's database path, so ContentDatabase.create finds it as an
        // existing database with the old schema instead of creating a new one.
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("contentDatabase.db"), null);
        v1.execSQL("CREATE TABLE ReaderEdition (id TEXT NOT NULL, date TEXT, lastModified INTEGER NOT NULL, lastModifiedString TEXT, name TEXT, pageCount INTEGER NOT NULL, popupListFileName TEXT, popupListUrl TEXT, publicationId TEXT, publicationName TEXT, sections TEXT, zipUrl TEXT, displayName TEXT, contentDir TEXT, contentType TEXT, fileName TEXT, isBookmarked INTEGER NOT NULL, isDownloaded INTEGER NOT NULL, pageType TEXT, url TEXT, key TEXT, isFromZip INTEGER NOT NULL, isEncrypted INTEGER NOT NULL, PRIMARY KEY(id))");
        v1.execSQL("CREATE TABLE ReaderPage (" + PAGE_COLUMNS.replace(", ", " TEXT, ") + " TEXT, PRIMARY KEY(id))");
        v1.execSQL("INSERT INTO ReaderEdition (id, lastModified, name, pageCount, publicationId, isBookmarked, isDownloaded, isFromZip, isEncrypted) VALUES ('ed1', 0, 'Monday', 5, 'pub1', 0, 1, 0, 0)");
        // Page 'page1' has pageType 'normal', while 'article1' below has 'popup' and parentPage 2;
        // the assertions expect the two rows to end up behind different DAOs.
        v1.execSQL("INSERT INTO ReaderPage (id, loadedSafely, preview, suggestDoublePageMode, editionGuid, pageCount, pageNum, parentPage, isBookmarked, isDownloaded, pageType, isFromZip, isEncrypted) VALUES ('page1', 0, 0, 0, 'ed1', 5, 1, 0, 1, 0, 'normal', 0, 0)");
        v1.execSQL("INSERT INTO ReaderPage (id, loadedSafely, preview, suggestDoublePageMode, editionGuid, pageCount, pageNum, parentPage, isBookmarked, isDownloaded, pageType, isFromZip, isEncrypted) VALUES ('article1', 0, 0, 0, 'ed1', 0, 1, 2, 0, 0, 'popup', 0, 0)");
        // Room reads the stored user_version to choose which migrations to run. Closing releases
        // the file so Room can open it.
        v1.setVersion(1);
        v1.close();

        // Opening the version-1 file here runs the upgrade before any query below.
        ContentDatabase db = ContentDatabase.create(context);
        // Room refuses queries on the main thread
        Executors.newSingleThreadExecutor().submit(() -> {

            assertEquals("pub1", db.getReaderEditionDao().getPubGuidForEditionGuid("ed1"));
            assertEquals(5, db.getReaderEditionDao().getEdition("ed1").getPageCount());
            assertNotNull(db.getReaderPageDao().getPage("page1"));
            // After the upgrade the popup row is no longer found as a page.
            assertNull(db.getReaderPageDao().getPage("article1"));
            assertEquals(2, db.getPopupDao().getPage("article1").getParentPage());
            assertNull(db.getPopupDao().getPage("page1"));
            // Returning null makes the lambda a Callable, so an assertion error thrown inside is
            // rethrown by get() and fails the test.
            return null;
        }).get();
        db.close();
    }
}
