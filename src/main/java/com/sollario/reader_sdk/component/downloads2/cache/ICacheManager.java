package com.sollario.reader_sdk.component.downloads2.cache;

import com.sollario.reader_sdk.component.cache.ICacheListener;

import java.util.List;

/**
 * Records of the files held on disk (CachedObject rows: url, key, filename, dirPath). A file's key
 * is BufferedDiskBasedCache.getFilenameForKey(url). Each call gives exactly one callback, on a
 * background thread; a null listener is allowed.
 */
public interface ICacheManager {

    /**
     * Finds the file named for the url inside dir (or a folder below it, as in an extracted edition
     * zip) and records it.
     */
    void addToCache(String dir, String url, CacheDaoListener listener);

    /**
     * Records the object under the url.
     */
    void addToCache(CachedObject cachedObject, String url, CacheDaoListener listener);

    /**
     * The record for the url, or for the key the url hashes to.
     */
    void getCachedObject(String url, CacheDaoListener listener);

    /**
     * The record for the url (its file may be gone).
     */
    void getCachedObjectByUrl(String url, CacheDaoListener listener);

    /**
     * The path of the url's cached file, when the file is there.
     */
    void getCachedObjectByUrl(String url, ICacheListener listener);

    /**
     * Deletes the folder, its files and their records.
     */
    void deleteCachedDir(String dir, ICacheListener listener);

    /**
     * Deletes the folder's files and their records, except the files at the given paths (the
     * folder then stays).
     */
    void deleteCachedDir(String dir, List<String> pathsToKeep, ICacheListener listener);

    /**
     * The file's bytes, read on the calling thread; null when it cannot be read.
     */
    byte[] getCachedBytesFromDisk(String path, boolean fromZip);

    interface CacheDaoListener {
        void success(CachedObject cachedObject);

        void failure(String message);
    }
}
