/*
 * Turns progress-reporting download callbacks into content-listener calls for byte downloads. Each
 * callback looks up the listener the content manager holds for the url and this adapter. Progress
 * reaches only listeners that implement IContentProgressListener, and completion wraps the
 * CachedObject in ByteContent. Completion or failure removes the registration, and exceptions are
 * printed and swallowed.
 */
package com.sollario.reader_sdk.component.content;

import com.sollario.reader_sdk.component.downloads2.IDownloadsManager;
import com.sollario.reader_sdk.component.downloads2.cache.CachedObject;
import com.sollario.reader_sdk.component.downloads2.edition.PSEditionManager;
import com.sollario.reader_sdk.component.downloads2.request.GenericRequest;
import com.sollario.reader_sdk.component.object.content.ByteContent;
import com.sollario.reader_sdk.component.object.content.ContentException;

class PSContentManagerProgressListener implements IDownloadsManager.IDownloaderWithProgressListener
{
    final PSContentManager contentManager;
    PSContentManagerProgressListener(PSContentManager contentManager)
    {
        this.contentManager = contentManager;
    }

    @Override
    public void progressUpdate(String url, int progress, PSEditionManager.PSDownloadState state, GenericRequest<?> originalRequest)
    {
        try
        {
            // The registration is kept here because later progress updates and the final
            // completion or failure still need to find it.
            IContentManager.IContentListener contentListener = contentManager.getDownloadListener(url, this);
            // The instanceof check also filters out a null listener, so a plain IContentListener
            // receives only the final result.
            if (contentListener instanceof IContentManager.IContentProgressListener)
            {
                ((IContentManager.IContentProgressListener) contentListener).progressUpdate(url, progress, state);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public void downloadComplete(String url, CachedObject data, GenericRequest<?> originalRequest)
    {
        try
        {
            // The byte content is built before the lookup; if building it throws, nothing is
            // delivered and the registration stays in place.
            ByteContent bc = new ByteContent(data);
            IContentManager.IContentListener contentListener = contentManager.getDownloadListener(url, this);
            if (contentListener != null)
            {
                contentListener.deliverContent(bc);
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

            contentManager.removeContentListener(url, this);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
