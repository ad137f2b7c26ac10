package com.sollario.reader_sdk.component.object.db.dao;

import com.sollario.reader_sdk.component.downloads2.cache.CachedObject;

import java.util.List;

public abstract class CacheDao implements BaseDao<CachedObject> {

    /**
     * Inserts, and when the row id comes back as -1 updates the existing row instead. Failures are
     * printed and swallowed.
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

    public abstract CachedObject getCachedObjectByKey(String mediaKey);

    public abstract CachedObject getCachedObjectByFilename(String key);

    public abstract CachedObject getCachedObjectByEtag(String mediaETag);

    public abstract CachedObject getCachedObjectByUrl(String requestUrl);

    public abstract CachedObject getCachedObjectByHashedUrl(String hashedUrl);

    public abstract void deleteByKey(String hashedUrl);

    public abstract void deleteByPathAndFilename(String cacheDir, String fileName);

    public abstract int getCachedObjectCount(List<String> cacheDirs);
}
