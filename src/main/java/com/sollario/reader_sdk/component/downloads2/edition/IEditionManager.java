/*
 * Declares edition download handling: starting or joining an edition download with progress,
 * removing a stored edition, and querying its state. Callers identify an edition either by a
 * PageCollection or by guid strings. The state checks return booleans, while getState returns a
 * PSEditionManager.PSDownloadState.
 */
package com.sollario.reader_sdk.component.downloads2.edition;

import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.object.content.DownloadEntry;
import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.component.object.content.PageCollection;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads whole editions for offline reading and removes them again.
 */
public interface IEditionManager {

    void deleteEditionZip(IContent iContent);

    /**
     * Downloads the edition (or joins its running download); the listener gets progress 0 to 100
     * and then the edition, or the failure.
     */
    void get(String id, String publicationId, IContentManager.IContentProgressListener iContentProgressListener);

    void get(PageCollection edition, IContentManager.IContentProgressListener iContentProgressListener);

    void get(PageCollection edition, ContentOptions contentOptions, IContentManager.IContentProgressListener iContentProgressListener);

    void download(PageCollection edition, ContentOptions options, IContentManager.IContentProgressListener iContentProgressListener);

    void remove(String editionGuid, IContentManager.IContentListener<PageCollection> contentListener);

    void remove(PageCollection downloadEdition, IContentManager.IContentListener<PageCollection> contentListener);

    boolean isDownloaded(PageCollection edition);

    boolean isDownloadedOrDownloading(PageCollection edition);

    boolean isDownloadedOrDownloadingOrQueued(PageCollection edition);

    boolean isInProgress(PageCollection edition);

    boolean isQueued(PageCollection edition);

    /**
     * null for an edition with no download entry.
     */
    PSEditionManager.PSDownloadState getState(String editionGuid);

    /**
     * Typed as ConcurrentHashMap, so callers may iterate it without locking while other threads
     * change it; it maps String keys to DownloadEntry values.
     */
    ConcurrentHashMap<String, DownloadEntry> getDownloads();

    void addDownloadListener(String editionGuid, IContentManager.IContentProgressListener l);

    /**
     * Takes both the download id and the edition id.
     */
    void cancelDownload(String downloadId, String editionId);
}
