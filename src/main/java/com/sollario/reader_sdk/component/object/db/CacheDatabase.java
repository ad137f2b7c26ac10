package com.sollario.reader_sdk.component.object.db;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.sollario.reader_sdk.component.downloads2.cache.CachedObject;
import com.sollario.reader_sdk.component.object.db.dao.CacheDao;

/**
 * Room database of the download cache's index. Queries must run off the main thread.
 */
@Database(entities = {CachedObject.class}, version = 1, exportSchema = false)
public abstract class CacheDatabase extends RoomDatabase {

    private static final String DB_NAME = "cacheDatabase.db";

    public abstract CacheDao cacheDao();

    /**
     * Builds a new database object on each call; callers keep the one they create.
     */
    public static CacheDatabase create(final Context context) {
        return Room.databaseBuilder(context, CacheDatabase.class, DB_NAME)
                .fallbackToDestructiveMigration()
                .build();
    }
}
