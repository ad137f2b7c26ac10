/*
 * Fetches URLs to disk on a fixed pool of worker threads, and merges concurrent requests for the
 * same URL into one GenericRequest whose listeners all get the result. start registers the request
 * in mRequests under its URL. run streams the body to a ".part" file, record hands the finished
 * file to the cache manager, and finish unmaps the request and calls each listener. Cancellation
 * is a flag on the request that the worker checks between reads; cancelDownload and finish both
 * take the request out of mRequests under its lock.
 */
package com.sollario.reader_sdk.component.downloads2;

import android.app.Application;
import android.app.DownloadManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.sollario.downloads.cache.BufferedDiskBasedCache;
import com.sollario.downloads.components.DownloadStub;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.downloads2.cache.CachedObject;
import com.sollario.reader_sdk.component.downloads2.cache.ICacheManager;
import com.sollario.reader_sdk.component.downloads2.edition.PSEditionManager;
import com.sollario.reader_sdk.component.downloads2.request.GenericRequest;
import com.sollario.reader_sdk.component.object.content.ContentException;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Downloads with HttpURLConnection on a pool of worker threads. A body is written next to its
 * final name and renamed when complete, recorded in the cache, and only then are the listeners
 * told (on the cache manager's thread). Progress, and a failure before the cache step, come on
 * the worker thread.
 */
public class PSDownloadsManager implements IDownloadsManager {
    private static final String TAG = "PS_" + PSDownloadsManager.class.getSimpleName();
    private static final int TIMEOUT_MS = 30000;

    private final File mBigDir;
    /**
     * Four downloads run at once; further requests wait in the pool's queue in the order start
     * submitted them.
     */
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(4);
    /**
     * Ids start at the clock reading when the manager is built and rise by one per new request. A
     * large download's folder under mBigDir is named by its id, so cancelDownload can find a
     * finished one by a digits-only id.
     */
    private final AtomicLong mNextId = new AtomicLong(System.currentTimeMillis());
    /**
     * Running requests by URL; guarded by itself.
     */
    private final HashMap<String, GenericRequest<IDownloaderListener>> mRequests = new HashMap<>();

    public PSDownloadsManager(Application application) {
        mBigDir = new File(application.getCacheDir(), "downloads");
    }

    @Override
    public void download(String url, String dirPath, IDownloaderListener listener) {
        start(url, null, dirPath, listener);
    }

    @Override
    public void downloadBig(String url, String guid, String dirPath, IDownloaderWithProgressListener listener) {
        start(url, guid, dirPath, listener);
    }

    /**
     * A listener for a URL already being fetched joins that request, so it only sees progress from
     * then on. The map entry is made under the lock and the work is queued after it, so a second
     * caller for the same URL cannot start a duplicate.
     */
    private void start(String url, String guid, String dirPath, IDownloaderListener listener) {
        final GenericRequest<IDownloaderListener> request;
        synchronized (mRequests) {
            GenericRequest<IDownloaderListener> running = mRequests.get(url);
            if (running != null) {
                running.addListener(listener);
                return;
            }
            long id = mNextId.getAndIncrement();
            // The file name is the key hashed from the URL, the same key PSCacheManager searches
            // for.
            String name = BufferedDiskBasedCache.getFilenameForKey(String.valueOf(url));
            // A large download gets a folder of its own (named by its id) until its owner copies it.
            File file = guid != null ? new File(new File(mBigDir, String.valueOf(id)), name) : new File(dirPath, name);
            request = new GenericRequest<>(id, url, guid, dirPath, file);
            request.addListener(listener);
            mRequests.put(url, request);
        }
        mExecutor.execute(() -> run(request));
    }

    private void run(GenericRequest<IDownloaderListener> request) {
        File part = new File(request.getFile().getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int code = connection.getResponseCode();
            // Any status other than 200, such as 206 or 404, is reported as INVALID_URL before any
            // file is created.
            if (code != HttpURLConnection.HTTP_OK) {
                finish(request, null, new ContentException(ContentException.Reason.INVALID_URL, "HTTP " + code + " for " + request.getUrl(), TAG));
                return;
            }

            request.setStatus(DownloadManager.STATUS_RUNNING);
            // This is -1 when the server sends no length; percent then stays 0 until the 100 sent
            // after the loop.
            long total = connection.getContentLengthLong();
            FileUtils.forceMkdirParent(part);
            progress(request, 0);
            int reported = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                long done = 0;
                int read;
                while (!request.isCancelled() && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    // Percent is capped at 99, so 100 comes only once the body is complete, and it
                    // is sent only when it rises. With a total of 1,000,000, the first 16384-byte
                    // read gives 1, and reads that leave it at 1 send nothing.
                    int percent = total > 0 ? (int) Math.min(99, done * 100 / total) : 0;
                    if (percent > reported) {
                        reported = percent;
                        progress(request, percent);
                    }
                }
            }
            // A cancelled download drops its partial body and ends without any listener call; the
            // cancel call has already unmapped it.
            if (request.isCancelled()) {
                FileUtils.deleteQuietly(part);
                return;
            }
            progress(request, 100);

            File file = request.getFile();
            // The old file is cleared first so the rename does not meet an existing target; a
            // failed rename is reported as a failure by the catch below.
            FileUtils.deleteQuietly(file);
            if (!part.renameTo(file)) {
                throw new IOException("cannot rename " + part + " to " + file);
            }
            record(request);
        } catch (Exception e) {
            Log.e(TAG, "download failed: " + request.getUrl(), e);
            FileUtils.deleteQuietly(part);
            finish(request, null, new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * The cache records the body under the URL's key where it is to be kept. A large download is
     * handed to its listeners where it lies now, keyed by its download id.
     */
    private void record(GenericRequest<IDownloaderListener> request) {
        File file = request.getFile();
        // For a large download the record names dirPath, where the file is to be kept, while
        // delivered names where it lies now. With id 42, listeners get key "42" and dir
        // mBigDir/42/, and the record gets the hashed-URL key. Both dir strings end in a
        // separator, the form PSCacheManager matches on delete.
        String dirPath = request.getGuid() != null ? new File(request.getDirPath()).getPath() + File.separator : file.getParent() + File.separator;
        final CachedObject record = new CachedObject(request.getUrl(), file.getName(), dirPath, file.getName());
        final CachedObject delivered = request.getGuid() != null
                ? new CachedObject(request.getUrl(), String.valueOf(request.getId()), file.getParent() + File.separator, file.getName())
                : record;

        ReaderManager.getInstance().getCacheManager().addToCache(record, request.getUrl(), new ICacheManager.CacheDaoListener() {
            @Override
            public void success(CachedObject cachedObject) {
                finish(request, delivered, null);
            }

            @Override
            public void failure(String message) {
                finish(request, null, new ContentException(ContentException.Reason.CACHE_ERROR, TAG));
            }
        });
    }

    /**
     * Only progress-capable listeners are called, and a throwing one is logged so the download
     * goes on; a cancel stops the round.
     */
    private void progress(GenericRequest<IDownloaderListener> request, int percent) {
        for (IDownloaderListener listener : request.getListeners()) {
            if (request.isCancelled()) return;
            if (listener instanceof IDownloaderWithProgressListener) {
                try {
                    ((IDownloaderWithProgressListener) listener).progressUpdate(request.getUrl(), percent, PSEditionManager.PSDownloadState.DOWNLOADING, request);
                } catch (Exception e) {
                    Log.e(TAG, "progress listener failed", e);
                }
            }
        }
    }

    /**
     * Ends the request (a joining listener then starts a new one) and tells every listener once,
     * unless it was cancelled.
     */
    private void finish(GenericRequest<IDownloaderListener> request, CachedObject data, ContentException exception) {
        // The entry is removed only while it still maps to this request, so a newer request for
        // the same URL, started after a cancel, stays registered.
        synchronized (mRequests) {
            if (mRequests.get(request.getUrl()) == request) mRequests.remove(request.getUrl());
            request.setStatus(data != null ? DownloadManager.STATUS_SUCCESSFUL : DownloadManager.STATUS_FAILED);
        }
        // Callbacks run after the lock is released, so a slow listener does not hold up start or
        // cancel.
        if (request.isCancelled()) return;
        for (IDownloaderListener listener : request.getListeners()) {
            try {
                if (data != null) {
                    listener.downloadComplete(request.getUrl(), data, request);
                } else {
                    listener.failed(request.getUrl(), request, exception);
                }
            } catch (Exception e) {
                Log.e(TAG, "download listener failed", e);
            }
        }
    }

    @Override
    public DownloadStub queryBigDownloads(String guid) {
        synchronized (mRequests) {
            for (GenericRequest<IDownloaderListener> request : mRequests.values()) {
                if (guid != null && guid.equals(request.getGuid()) && !request.isCancelled()) {
                    return new DownloadStub(request.getStatus(), Uri.fromFile(request.getFile()).toString());
                }
            }
        }
        return null;
    }

    @Override
    public void cancelDownload(String id, boolean removeFile) {
        if (id == null) return;
        GenericRequest<IDownloaderListener> request = null;
        synchronized (mRequests) {
            for (GenericRequest<IDownloaderListener> running : mRequests.values()) {
                if (id.equals(String.valueOf(running.getId())) || id.equals(running.getGuid()) || id.equals(running.getUrl())) {
                    request = running;
                }
            }
            if (request != null) mRequests.remove(request.getUrl());
        }
        if (request != null) request.cancel();
        if (removeFile) {
            // A large download loses its whole id folder and a normal one only its file; the
            // worker deletes its .part file itself once its loop sees the flag.
            if (request != null) FileUtils.deleteQuietly(request.getGuid() != null ? request.getFile().getParentFile() : request.getFile());
            // A finished large download is found by its id alone.
            if (TextUtils.isDigitsOnly(id)) FileUtils.deleteQuietly(new File(mBigDir, id));
        }
    }

    @Override
    public void cancelDownload(String url) {
        GenericRequest<IDownloaderListener> request;
        synchronized (mRequests) {
            request = mRequests.remove(url);
        }
        if (request != null) request.cancel();
    }

    @Override
    public GenericRequest<?> getActiveRequest(String key) {
        synchronized (mRequests) {
            return key != null ? mRequests.get(key) : null;
        }
    }
}
