/*
 * Turns download callbacks for feed requests into content-listener calls. The downloaded
 * CachedObject is wrapped in a Feed, and the content manager's listener registered for that url
 * and this adapter is looked up and notified. The registration is then removed. Exceptions are
 * only printed and never passed back to the downloads manager.
 */
package com.sollario.reader_sdk.component.content;

import com.sollario.reader_sdk.component.downloads2.IDownloadsManager;
import com.sollario.reader_sdk.component.downloads2.cache.CachedObject;
import com.sollario.reader_sdk.component.downloads2.request.GenericRequest;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.Feed;

class PSContentManagerFeedListener implements IDownloadsManager.IDownloaderListener
{
    final PSContentManager contentManager;
    PSContentManagerFeedListener(PSContentManager contentManager)
    {
        this.contentManager = contentManager;
    }

    @Override
    public void downloadComplete(String url, CachedObject data, GenericRequest<?> originalRequest)
    {
        try
        {
            Feed feed = new Feed(data);
            // The lookup may return null when nothing is registered for the url; the registration
            // is still removed afterwards.
            IContentManager.IContentListener contentListener = contentManager.getDownloadListener(url, this);
            if (contentListener != null)
            {
                contentListener.deliverContent(feed);
            }

            contentManager.removeContentListener(url, this);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public void failed(String url, GenericRequest<?> originalRequest, ContentException exception)
    {
        try
        {
            IContentManager.IContentListener contentListener = contentManager.getDownloadListener(url, this);
            if (contentListener != null)
            {
                contentListener.failed(exception);
            }

            // On failure the download is also cancelled in the downloads manager before the
            // registration is dropped.
            contentManager.mDownloadsManager.cancelDownload(url);
            contentManager.removeContentListener(url, this);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
