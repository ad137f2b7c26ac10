/*
 * Room data access for cached download records. It offers lookups by key, filename, ETag or URL,
 * deletes by key or by directory and filename, a count over a set of directories, and an
 * insert-then-update upsert.
 */
package com.sollario.reader_sdk.component.object.db.dao;

import androidx.room.Dao;
import androidx.room.Query;

import com.sollario.reader_sdk.component.downloads2.cache.CachedObject;

import java.util.List;

@Dao
public abstract class CacheDao implements BaseDao<CachedObject> {

    /**
     * A -1 from insert is taken as the row not being inserted, so the record is written with
     * update instead. Failures are printed and swallowed.
     */
    public void upsert(CachedObject object) {
        try {
            long id = insert(object);

            if (id == -1) {
                update(object);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The key column is quoted in backticks because KEY is an SQLite keyword. This query is
     * identical to the one in getCachedObjectByHashedUrl.
     */
    @Query("SELECT * FROM CachedObject WHERE `key` = :mediaKey LIMIT 1")
    public abstract CachedObject getCachedObjectByKey(String mediaKey);

    @Query("SELECT * FROM CachedObject WHERE filename = :key LIMIT 1")
    public abstract CachedObject getCachedObjectByFilename(String key);

    @Query("SELECT * FROM CachedObject WHERE etag = :mediaETag LIMIT 1")
    public abstract CachedObject getCachedObjectByEtag(String mediaETag);

    @Query("SELECT * FROM CachedObject WHERE url = :requestUrl LIMIT 1")
    public abstract CachedObject getCachedObjectByUrl(String requestUrl);

    @Query("SELECT * FROM CachedObject WHERE `key` = :hashedUrl LIMIT 1")
    public abstract CachedObject getCachedObjectByHashedUrl(String hashedUrl);

    @Query("DELETE FROM CachedObject WHERE `key` = :hashedUrl")
    public abstract void deleteByKey(String hashedUrl);

    @Query("DELETE FROM CachedObject WHERE dirPath = :cacheDir AND filename = :fileName")
    public abstract void deleteByPathAndFilename(String cacheDir, String fileName);

    /**
     * Room expands the list into one bound value per directory.
     */
    @Query("SELECT COUNT(*) FROM CachedObject WHERE dirPath IN (:cacheDirs)")
    public abstract int getCachedObjectCount(List<String> cacheDirs);
}
