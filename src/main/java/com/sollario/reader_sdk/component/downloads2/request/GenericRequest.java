/*
 * Holds one download's fixed identity (id, URL, guid, target folder and file) and its changing
 * state: listeners, DownloadManager status and a cancel flag. The creating or cancelling thread
 * and the worker that runs the download share these.
 */
package com.sollario.reader_sdk.component.downloads2.request;

import android.app.DownloadManager;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One download and the listeners (of type T) waiting for it.
 */
public class GenericRequest<T> {
    private final long mId;
    private final String mUrl;
    private final String mGuid;
    private final String mDirPath;
    private final File mFile;
    /**
     * Copy-on-write, so listeners can be added while another thread loops over them; a running
     * loop keeps the list it started with.
     */
    private final List<T> mListeners = new CopyOnWriteArrayList<>();
    /**
     * Volatile because the worker writes it while queryBigDownloads reads it on other threads.
     */
    private volatile int mStatus = DownloadManager.STATUS_PENDING;
    /**
     * One-way: once set it is never cleared, and the worker reads it between reads of the body.
     */
    private volatile boolean mCancelled;

    /**
     * guid is set for large downloads only; file is where the body is written.
     */
    public GenericRequest(long id, String url, String guid, String dirPath, File file) {
        mId = id;
        mUrl = url;
        mGuid = guid;
        mDirPath = dirPath;
        mFile = file;
    }

    public long getId() {
        return mId;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getGuid() {
        return mGuid;
    }

    public String getDirPath() {
        return mDirPath;
    }

    public File getFile() {
        return mFile;
    }

    public List<T> getListeners() {
        return mListeners;
    }

    public void addListener(T listener) {
        mListeners.add(listener);
    }

    /**
     * A DownloadManager.STATUS_* value.
     */
    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public boolean isCancelled() {
        return mCancelled;
    }

    public void cancel() {
        mCancelled = true;
    }
}
