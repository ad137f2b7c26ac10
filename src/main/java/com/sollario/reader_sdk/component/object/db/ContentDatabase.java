/*
 * Sets up the Room database that stores reader editions, reader pages and popup pages in one file,
 * and keeps a shared reference to it. create builds the database, registers two schema migrations
 * so a file at version 1 or 2 is upgraded step by step to version 3, and stores the result.
 * getInstance hands back whatever create last stored, so create has to run first or callers get
 * null. Each migration rebuilds tables by copying rows into a new table and swapping names. The
 * second migration also moves popup rows out of ReaderPage into their own PopupPage table.
 */
package com.sollario.reader_sdk.component.object.db;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.sollario.reader_sdk.component.object.content.PopupPage;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.object.content.ReaderPage;
import com.sollario.reader_sdk.component.object.db.dao.ContentDao;
import com.sollario.reader_sdk.component.object.db.dao.PopupPageDao;
import com.sollario.reader_sdk.component.object.db.dao.ReaderEditionDao;
import com.sollario.reader_sdk.component.object.db.dao.ReaderPageDao;

/**
 * Version 3 is where the migration chain ends. Opening a version 1 file runs MIGRATION_1_2 and
 * then MIGRATION_2_3. Without a matching chain, Room refuses to open the older file.
 */
@Database(entities = {ReaderEdition.class, ReaderPage.class, PopupPage.class}, version = 3, exportSchema = false)
@TypeConverters(Converters.class)
public abstract class ContentDatabase extends RoomDatabase {

    // Room creates or opens this file under the app's database directory.
    private static final String DB_NAME = "contentDatabase.db";
    // volatile makes the reference written by create visible to threads that later read it through
    // getInstance.
    private static volatile ContentDatabase instance;

    // Room generates the implementations of these abstract getters, and each returns a DAO bound
    // to this database.
    public abstract ReaderEditionDao getReaderEditionDao();
    public abstract ReaderPageDao getReaderPageDao();
    public abstract PopupPageDao getPopupDao();
    public abstract ContentDao getContentDao();

    // Each call builds a new database object and replaces the stored one, so earlier callers may
    // still hold the previous instance.
    public static ContentDatabase create(final Context context) {
        instance =
                Room.databaseBuilder(
                        context,
                        ContentDatabase.class,
                        DB_NAME)
                        .addMigrations(MIGRATION_1_2, MIGRATION_2_3)
                        .setJournalMode(JournalMode.TRUNCATE)
                        .build();
        return instance;
    }

    // Returns null until create has been called at least once.
    public static synchronized ContentDatabase getInstance() {
        return instance;
    }

    // Brings a version 1 file to version 2. It rebuilds ReaderEdition and ReaderPage, then
    // replaces the two Base tables with empty ones.
    public static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {

            //Recreate ReaderEdition table
            database.execSQL("BEGIN TRANSACTION;");
            database.execSQL("CREATE TABLE IF NOT EXISTS `ReaderEdition_new` (`id` TEXT NOT NULL, `date` TEXT, `lastModified` INTEGER NOT NULL, `lastModifiedString` TEXT, `name` TEXT, `pageCount` INTEGER NOT NULL, `popupListFileName` TEXT, `popupListUrl` TEXT, `publicationId` TEXT, `publicationName` TEXT, `sections` TEXT, `zipUrl` TEXT, `displayName` TEXT, `contentDir` TEXT, `contentType` TEXT, `fileName` TEXT, `isBookmarked` INTEGER NOT NULL, `isDownloaded` INTEGER NOT NULL, `pageType` TEXT, `url` TEXT, `key` TEXT, `isFromZip` INTEGER NOT NULL, `isEncrypted` INTEGER NOT NULL, PRIMARY KEY(`id`))");
            // SELECT * matches columns by position, so this only works if the old ReaderEdition
            // has exactly these 23 columns in this order.
            database.execSQL("INSERT INTO `ReaderEdition_new` SELECT * FROM `ReaderEdition`");
            // The old table is renamed first to free the name ReaderEdition. It is dropped only
            // after the new table has taken that name.
            database.execSQL("ALTER TABLE `ReaderEdition` RENAME TO `ReaderEdition_old`");
            database.execSQL("ALTER TABLE `ReaderEdition_new` RENAME TO `ReaderEdition`");
            database.execSQL("DROP TABLE IF EXISTS `ReaderEdition_old`");
            database.execSQL("COMMIT;");

            //Recreate ReaderPage table
            database.execSQL("BEGIN TRANSACTION;");
            database.execSQL("CREATE TABLE IF NOT EXISTS `ReaderPage_new` (`id` TEXT NOT NULL, `loadedSafely` INTEGER NOT NULL, `mediaObjects` TEXT, `mediaObjectsFileName` TEXT, `mediaObjectsUrl` TEXT, `pageFileName` TEXT, `preview` INTEGER NOT NULL, `suggestDoublePageMode` INTEGER NOT NULL, `thumbnailFileName` TEXT, `thumbnailUrl` TEXT, `thumbsPageId` TEXT, `viewId` TEXT, `editionGuid` TEXT, `name` TEXT, `pageCount` INTEGER NOT NULL, `pageNum` INTEGER NOT NULL, `parentPage` INTEGER NOT NULL, `uniqueId` TEXT, `iosPid` TEXT, `displayName` TEXT, `contentDir` TEXT, `contentType` TEXT, `fileName` TEXT, `isBookmarked` INTEGER NOT NULL, `isDownloaded` INTEGER NOT NULL, `pageType` TEXT, `url` TEXT, `key` TEXT, `isFromZip` INTEGER NOT NULL, `isEncrypted` INTEGER NOT NULL, PRIMARY KEY(`id`))");
            // thumbsPageId is left out of both column lists, so it is NULL in every copied row.
            // The remaining 29 columns are matched by name.
            database.execSQL("INSERT INTO `ReaderPage_new` (id, loadedSafely, mediaObjects, mediaObjectsFileName, mediaObjectsUrl, pageFileName, preview, suggestDoublePageMode, thumbnailFileName, thumbnailUrl, viewId, editionGuid, name, pageCount, pageNum, parentPage, uniqueId, iosPid, displayName, contentDir, contentType, fileName, isBookmarked, isDownloaded, pageType, url, key, isFromZip, isEncrypted) SELECT id, loadedSafely, mediaObjects, mediaObjectsFileName, mediaObjectsUrl, pageFileName, preview, suggestDoublePageMode, thumbnailFileName, thumbnailUrl, viewId, editionGuid, name, pageCount, pageNum, parentPage, uniqueId, iosPid, displayName, contentDir, contentType, fileName, isBookmarked, isDownloaded, pageType, url, key, isFromZip, isEncrypted FROM ReaderPage");
            // Same swap order as for ReaderEdition: rename the old table aside, rename the new one
            // into place, then drop the old.
            database.execSQL("ALTER TABLE `ReaderPage` RENAME TO `ReaderPage_old`");
            database.execSQL("ALTER TABLE `ReaderPage_new` RENAME TO `ReaderPage`");
            database.execSQL("DROP TABLE IF EXISTS `ReaderPage_old`");
            // The BaseContent and BaseReaderPage tables handled after this commit are dropped and
            // recreated empty, so any rows they held are discarded.
            database.execSQL("COMMIT;");

            //Drop BaseContent table if exists
            database.execSQL("DROP TABLE IF EXISTS BaseContent");

            //Create a BaseContent table
            database.execSQL("CREATE TABLE IF NOT EXISTS `BaseContent` (`id` TEXT NOT NULL, `displayName` TEXT, `contentDir` TEXT, `contentType` TEXT, `fileName` TEXT, `isBookmarked` INTEGER NOT NULL, `isDownloaded` INTEGER NOT NULL, `pageType` TEXT, `url` TEXT, `key` TEXT, `isFromZip` INTEGER NOT NULL, `isEncrypted` INTEGER NOT NULL, PRIMARY KEY(`id`))");

            //Drop BaseReaderPage table if exists
            database.execSQL("DROP TABLE IF EXISTS BaseReaderPage");

            //Create a BaseReaderPage table
            database.execSQL("CREATE TABLE IF NOT EXISTS `BaseReaderPage` (`id` TEXT NOT NULL, `editionGuid` TEXT, `name` TEXT, `pageCount` INTEGER NOT NULL, `pageNum` INTEGER NOT NULL, `parentPage` INTEGER NOT NULL, `uniqueId` TEXT, `iosPid` TEXT, `displayName` TEXT, `contentDir` TEXT, `contentType` TEXT, `fileName` TEXT, `isBookmarked` INTEGER NOT NULL, `isDownloaded` INTEGER NOT NULL, `pageType` TEXT, `url` TEXT, `key` TEXT, `isFromZip` INTEGER NOT NULL, `isEncrypted` INTEGER NOT NULL, PRIMARY KEY(`id`))");

        }
    };

    // Brings a version 2 file to version 3. It rebuilds ReaderEdition with a new column order and
    // copies popup pages into a new PopupPage table. It keeps only normal pages in ReaderPage and
    // removes both Base tables.
    public static final Migration MIGRATION_2_3 = new Migration(2, 3) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            database.execSQL("BEGIN TRANSACTION;");
            database.execSQL("CREATE TABLE IF NOT EXISTS `ReaderEdition_new` (`id` TEXT NOT NULL, `lastModifiedString` TEXT, `popupListFileName` TEXT, `popupListUrl` TEXT, `publicationName` TEXT, `sections` TEXT, `date` TEXT, `lastModified` INTEGER NOT NULL, `name` TEXT, `pageCount` INTEGER NOT NULL, `publicationId` TEXT, `zipUrl` TEXT, `displayName` TEXT, `contentDir` TEXT, `contentType` TEXT, `pageType` TEXT, `fileName` TEXT, `isBookmarked` INTEGER NOT NULL, `isDownloaded` INTEGER NOT NULL, `url` TEXT, `key` TEXT, `isFromZip` INTEGER NOT NULL, `isEncrypted` INTEGER NOT NULL, PRIMARY KEY(`id`))");
            // Both sides name their columns, so the new column order in ReaderEdition_new does not
            // affect which value lands where.
            database.execSQL("INSERT INTO ReaderEdition_new (id, lastModified, lastModifiedString, popupListFileName, popupListUrl, publicationName, sections, date, name, pageCount, publicationId, zipUrl, displayName, contentDir, contentType, pageType, fileName, isBookmarked, isDownloaded, url, key, isFromZip, isEncrypted) SELECT id, lastModified, lastModifiedString, popupListFileName, popupListUrl, publicationName, sections, date, name, pageCount, publicationId, zipUrl, displayName, contentDir, contentType, pageType, fileName, isBookmarked, isDownloaded, url, key, isFromZip, isEncrypted FROM ReaderEdition");
            database.execSQL("ALTER TABLE `ReaderEdition` RENAME TO `ReaderEdition_old`");
            database.execSQL("ALTER TABLE `ReaderEdition_new` RENAME TO `ReaderEdition`");
            database.execSQL("DROP TABLE IF EXISTS `ReaderEdition_old`");
            database.execSQL("COMMIT;");

            database.execSQL("BEGIN TRANSACTION;");
            // PopupPage has the same 30 columns as ReaderPage, only in a different order.
            database.execSQL("CREATE TABLE IF NOT EXISTS `PopupPage` (`id` TEXT NOT NULL, `loadedSafely` INTEGER NOT NULL, `mediaObjects` TEXT, `mediaObjectsFileName` TEXT, `mediaObjectsUrl` TEXT, `pageFileName` TEXT, `preview` INTEGER NOT NULL, `suggestDoublePageMode` INTEGER NOT NULL, `thumbnailFileName` TEXT, `thumbnailUrl` TEXT, `thumbsPageId` TEXT, `viewId` TEXT, `editionGuid` TEXT, `name` TEXT, `pageCount` INTEGER NOT NULL, `pageNum` INTEGER NOT NULL, `parentPage` INTEGER NOT NULL, `uniqueId` TEXT, `iosPid` TEXT, `contentType` TEXT, `pageType` TEXT, `displayName` TEXT, `contentDir` TEXT, `fileName` TEXT, `isBookmarked` INTEGER NOT NULL, `isDownloaded` INTEGER NOT NULL, `url` TEXT, `key` TEXT, `isFromZip` INTEGER NOT NULL, `isEncrypted` INTEGER NOT NULL, PRIMARY KEY(`id`))");
            // The target column list follows ReaderPage's column order from version 2, so SELECT *
            // lines up by position. For example, thumbsPageId is the 11th value on both sides.
            database.execSQL("INSERT INTO PopupPage (id, loadedSafely, mediaObjects, mediaObjectsFileName, mediaObjectsUrl, pageFileName, preview, suggestDoublePageMode, thumbnailFileName, thumbnailUrl, thumbsPageId, viewId, editionGuid, name, pageCount, pageNum, parentPage, uniqueId, iosPid, displayName, contentDir, contentType, fileName, isBookmarked, isDownloaded, pageType, url, key, isFromZip, isEncrypted) SELECT * FROM ReaderPage WHERE pageType='popup'");
            // ReaderPage is still intact here, so the filtered copy into ReaderPage_new below
            // reads the same rows.
            database.execSQL("COMMIT;");

            database.execSQL("BEGIN TRANSACTION;");
            database.execSQL("CREATE TABLE IF NOT EXISTS `ReaderPage_new` (`id` TEXT NOT NULL, `loadedSafely` INTEGER NOT NULL, `mediaObjects` TEXT, `mediaObjectsFileName` TEXT, `mediaObjectsUrl` TEXT, `pageFileName` TEXT, `preview` INTEGER NOT NULL, `suggestDoublePageMode` INTEGER NOT NULL, `thumbnailFileName` TEXT, `thumbnailUrl` TEXT, `thumbsPageId` TEXT, `viewId` TEXT, `editionGuid` TEXT, `name` TEXT, `pageCount` INTEGER NOT NULL, `pageNum` INTEGER NOT NULL, `parentPage` INTEGER NOT NULL, `uniqueId` TEXT, `iosPid` TEXT, `contentType` TEXT, `pageType` TEXT, `displayName` TEXT, `contentDir` TEXT, `fileName` TEXT, `isBookmarked` INTEGER NOT NULL, `isDownloaded` INTEGER NOT NULL, `url` TEXT, `key` TEXT, `isFromZip` INTEGER NOT NULL, `isEncrypted` INTEGER NOT NULL, PRIMARY KEY(`id`))");
            // Only rows with pageType 'normal' are kept. A 'popup' row ends up only in PopupPage.
            // A row whose pageType is NULL or any other value is copied to neither table.
            database.execSQL("INSERT INTO ReaderPage_new (id, loadedSafely, mediaObjects, mediaObjectsFileName, mediaObjectsUrl, pageFileName, preview, suggestDoublePageMode, thumbnailFileName, thumbnailUrl, thumbsPageId, viewId, editionGuid, name, pageCount, pageNum, parentPage, uniqueId, iosPid, displayName, contentDir, contentType, fileName, isBookmarked, isDownloaded, pageType, url, key, isFromZip, isEncrypted) SELECT * FROM ReaderPage WHERE pageType='normal'");
            // The old table is dropped before the rename, unlike the rename-aside pattern used for
            // ReaderEdition. The name ReaderPage must be free for the next statement.
            database.execSQL("DROP TABLE ReaderPage");
            database.execSQL("ALTER TABLE ReaderPage_new RENAME TO ReaderPage;");
            // The two Base tables dropped next are not among the entities declared for version 3,
            // so no DAO reads them after this migration.
            database.execSQL("COMMIT;");

            //Drop BaseReaderPage table if exists
            database.execSQL("DROP TABLE IF EXISTS BaseReaderPage");

            //Drop BaseContent table if exists
            database.execSQL("DROP TABLE IF EXISTS BaseContent");

        }
    };

}
