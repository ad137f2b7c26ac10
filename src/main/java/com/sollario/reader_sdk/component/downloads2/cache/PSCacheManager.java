/*
 * Stores and looks up Room records that map a download URL, or its hashed key, to a file on disk,
 * and deletes cached folders together with their records. Every public call except
 * getCachedBytesFromDisk queues its work on one single-thread executor, so calls complete in the
 * order they were made, and each answers its listener once through a respond helper. Errors and
 * empty input are not thrown; they are logged and reported as failure or failed.
 */
package com.sollario.reader_sdk.component.downloads2.cache;

import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import com.sollario.downloads.cache.BufferedDiskBasedCache;
import com.sollario.reader_sdk.component.cache.ICacheListener;
import com.sollario.reader_sdk.component.object.db.CacheDatabase;
import com.sollario.reader_sdk.component.object.db.dao.CacheDao;
import com.sollario.reader_sdk.util.PSUtils;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.NameFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps the CachedObject records of downloaded and extracted files. Database and file work runs
 * in order on one background thread, which also makes the callbacks.
 */
public class PSCacheManager implements ICacheManager {
    private static final String TAG = "PS_" + PSCacheManager.class.getSimpleName();

    private final CacheDao mCacheDao;
    /**
     * With one thread, a listener that blocks delays every later cache call, including the
     * downloader's record step.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    public PSCacheManager(Application application) {
        mCacheDao = CacheDatabase.create(application).cacheDao();
    }

    @Override
    public void addToCache(final String dir, final String url, final CacheDaoListener listener) {
        mExecutor.execute(() -> {
            CachedObject cachedObject = null;
            try {
                // An empty dir or url, or a dir that is not a folder, gives failure(url) and
                // writes nothing.
                File root = TextUtils.isEmpty(dir) || TextUtils.isEmpty(url) ? null : new File(dir);
                if (root != null && root.isDirectory()) {
                    String key = BufferedDiskBasedCache.getFilenameForKey(url);
                    File file = new File(root, key);
                    // The file is looked for first directly in dir, then anywhere below it; with
                    // several matches, the first one the search returns is taken.
                    if (!file.isFile()) {
                        Collection<File> found = FileUtils.listFiles(root, new NameFileFilter(key), TrueFileFilter.INSTANCE);
                        file = found.isEmpty() ? null : found.iterator().next();
                    }
                    if (file != null) {
                        // dirPath keeps a trailing separator, the form deleteCachedDir uses to
                        // find the record again.
                        cachedObject = new CachedObject(url, key, file.getParent() + File.separator, file.getName());
                        mCacheDao.upsert(cachedObject);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "addToCache: " + url, e);
                cachedObject = null;
            }
            respond(listener, cachedObject, url);
        });
    }

    @Override
    public void addToCache(final CachedObject cachedObject, final String url, final CacheDaoListener listener) {
        mExecutor.execute(() -> {
            CachedObject saved = null;
            try {
                if (cachedObject != null) {
                    // The given object is changed in place: a non-empty url replaces its url field
                    // before it is stored and passed back.
                    if (!TextUtils.isEmpty(url)) cachedObject.url = url;
                    mCacheDao.upsert(cachedObject);
                    saved = cachedObject;
                }
            } catch (Exception e) {
                Log.e(TAG, "addToCache: " + url, e);
            }
            respond(listener, saved, url);
        });
    }

    @Override
    public void getCachedObject(final String url, final CacheDaoListener listener) {
        mExecutor.execute(() -> {
            CachedObject cachedObject = null;
            try {
                if (!TextUtils.isEmpty(url)) {
                    cachedObject = mCacheDao.getCachedObjectByUrl(url);
                    // Falls back to the record keyed by the url's hash when none has this url
                    // stored.
                    if (cachedObject == null) {
                        cachedObject = mCacheDao.getCachedObjectByKey(BufferedDiskBasedCache.getFilenameForKey(url));
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "getCachedObject: " + url, e);
                cachedObject = null;
            }
            respond(listener, cachedObject, url);
        });
    }

    @Override
    public void getCachedObjectByUrl(final String url, final CacheDaoListener listener) {
        mExecutor.execute(() -> {
            CachedObject cachedObject = null;
            try {
                if (!TextUtils.isEmpty(url)) cachedObject = mCacheDao.getCachedObjectByUrl(url);
            } catch (Exception e) {
                Log.e(TAG, "getCachedObjectByUrl: " + url, e);
            }
            respond(listener, cachedObject, url);
        });
    }

    @Override
    public void getCachedObjectByUrl(final String url, final ICacheListener listener) {
        mExecutor.execute(() -> {
            String path = null;
            try {
                CachedObject cachedObject = TextUtils.isEmpty(url) ? null : mCacheDao.getCachedObjectByUrl(url);
                // A record whose file is gone counts as a miss here, unlike in the
                // CacheDaoListener form above.
                if (cachedObject != null && cachedObject.getFullPath() != null && new File(cachedObject.getFullPath()).isFile()) {
                    path = cachedObject.getFullPath();
                }
            } catch (Exception e) {
                Log.e(TAG, "getCachedObjectByUrl: " + url, e);
            }
            // On a miss the listener gets the hashed key, or the url unchanged when it is empty,
            // with isResource true when PSUtils.isValidUrl rejects the url.
            respond(listener, path, TextUtils.isEmpty(url) ? url : BufferedDiskBasedCache.getFilenameForKey(url), !PSUtils.isValidUrl(url));
        });
    }

    @Override
    public void deleteCachedDir(String dir, ICacheListener listener) {
        deleteCachedDir(dir, null, listener);
    }

    @Override
    public void deleteCachedDir(final String dir, final List<String> pathsToKeep, final ICacheListener listener) {
        mExecutor.execute(() -> {
            boolean deleted = false;
            try {
                File root = TextUtils.isEmpty(dir) ? null : new File(dir);
                if (root != null) {
                    Set<String> keep = new HashSet<>();
                    if (pathsToKeep != null) {
                        for (String path : pathsToKeep) {
                            // Paths are compared in absolute form, so relative and absolute
                            // spellings of a kept file match.
                            if (!TextUtils.isEmpty(path)) keep.add(new File(path).getAbsolutePath());
                        }
                    }
                    if (root.isDirectory()) {
                        for (File file : FileUtils.listFiles(root, TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE)) {
                            if (!keep.contains(file.getAbsolutePath())) {
                                FileUtils.deleteQuietly(file);
                                // The record is removed by the file's folder plus trailing
                                // separator and its name, matching how records are written.
                                mCacheDao.deleteByPathAndFilename(file.getParent() + File.separator, file.getName());
                            }
                        }
                    }
                    // With nothing to keep the folder itself goes too.
                    if (keep.isEmpty()) FileUtils.deleteQuietly(root);
                    // Reported as done even when the folder did not exist; only an empty dir or an
                    // exception gives failed.
                    deleted = true;
                }
            } catch (Exception e) {
                Log.e(TAG, "deleteCachedDir: " + dir, e);
            }
            respond(listener, deleted ? dir : null, dir, false);
        });
    }

    /**
     * Files from an edition zip lie extracted beside the others, so both are read the same way.
     */
    @Override
    public byte[] getCachedBytesFromDisk(String path, boolean fromZip) {
        // Runs on the caller's thread, unlike the other calls; fromZip does not change the read,
        // and a null or unreadable path gives null.
        try {
            return FileUtils.readFileToByteArray(new File(path));
        } catch (Exception e) {
            Log.e(TAG, "getCachedBytesFromDisk: " + path, e);
            return null;
        }
    }

    /**
     * loadComplete(path) when there is a path, else failed(cacheKey, isResource).
     */
    private static void respond(ICacheListener listener, String path, String cacheKey, boolean isResource) {
        if (listener == null) return;
        try {
            if (path != null) {
                listener.loadComplete(path);
            } else {
                listener.failed(cacheKey, isResource);
            }
        } catch (Exception e) {
            Log.e(TAG, "cache listener failed", e);
        }
    }

    /**
     * A listener that throws is logged, and the exception does not reach the executor.
     */
    private static void respond(CacheDaoListener listener, CachedObject cachedObject, String url) {
        if (listener == null) return;
        try {
            if (cachedObject != null) {
                listener.success(cachedObject);
            } else {
                listener.failure(url);
            }
        } catch (Exception e) {
            Log.e(TAG, "cache listener failed", e);
        }
    }
}
