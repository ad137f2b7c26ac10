package com.sollario.reader_sdk.component.object.db;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

import com.sollario.reader_sdk.component.object.content.DownloadEntry;
import com.sollario.reader_sdk.component.object.db.dao.EditionDao;

/**
 * Room database of the edition download states. Queries must run off the main thread.
 */
@Database(entities = {DownloadEntry.class}, version = 1, exportSchema = false)
@TypeConverters(Converters.class)
public abstract class EditionDatabase extends RoomDatabase {

    private static final String DB_NAME = "editionDatabase.db";

    public abstract EditionDao editionDao();

    /**
     * Builds a new database object on each call; callers keep the one they create.
     */
    public static EditionDatabase create(final Context context) {
        return Room.databaseBuilder(context, EditionDatabase.class, DB_NAME)
                .fallbackToDestructiveMigration()
                .build();
    }
}
