package com.sollario.reader_sdk.component.downloads2;

import com.sollario.downloads.components.DownloadStub;
import com.sollario.reader_sdk.component.downloads2.cache.CachedObject;
import com.sollario.reader_sdk.component.downloads2.edition.PSEditionManager;
import com.sollario.reader_sdk.component.downloads2.request.GenericRequest;
import com.sollario.reader_sdk.component.object.content.ContentException;

/**
 * HTTP downloads into files, recorded in the cache. A listener that asks for a URL already being
 * downloaded joins that request. Every listener of a request gets exactly one downloadComplete or
 * failed, except after the request is cancelled, when it gets none.
 */
public interface IDownloadsManager {

    /**
     * Downloads url into dirPath, as the file BufferedDiskBasedCache.getFilenameForKey(url).
     */
    void download(String url, String dirPath, IDownloaderListener listener);

    /**
     * Downloads a large file (an edition zip) for the edition guid into a download folder of its
     * own. The cache records it under dirPath, where its owner copies it; the listener gets it
     * where it lies now, keyed by the numeric download id.
     */
    void downloadBig(String url, String guid, String dirPath, IDownloaderWithProgressListener listener);

    /**
     * The running large download for the guid, or null.
     */
    DownloadStub queryBigDownloads(String guid);

    /**
     * Cancels the request with this download id (or guid, or URL); removeFile also deletes what
     * it downloaded.
     */
    void cancelDownload(String id, boolean removeFile);

    void cancelDownload(String url);

    /**
     * The running request for the URL, or null.
     */
    GenericRequest<?> getActiveRequest(String key);

    interface IDownloaderListener {
        void downloadComplete(String url, CachedObject data, GenericRequest<?> originalRequest);

        void failed(String url, GenericRequest<?> originalRequest, ContentException exception);
    }

    interface IDownloaderWithProgressListener extends IDownloaderListener {
        /**
         * progress is 0 to 100, while the state is DOWNLOADING.
         */
        void progressUpdate(String url, int progress, PSEditionManager.PSDownloadState state, GenericRequest<?> originalRequest);
    }
}
