/*
 * Turns a downloaded edition feed into a PageCollection and hands it to the caller's content
 * listener. deliverContent tags the feed with the edition guid and parses it through the content
 * manager's parser manager. A cached result is merged into the stored edition when one exists, and
 * cache and option flags are stamped onto the collection. The collection is then stored through
 * insertEditionIfNeeded, after which it is either delivered or handed to the popup article
 * download. Failures reach the wrapped listener as a ContentException: PARSE_FAILED, CACHE_ERROR,
 * or EXCEPTION for anything thrown.
 */
package com.sollario.reader_sdk.component.content;

import android.text.TextUtils;

import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.Feed;
import com.sollario.reader_sdk.component.object.content.PageCollection;
import com.sollario.reader_sdk.component.parser.content.ReaderEditionParser;

import java.util.List;

class PSContentManagerEditionListener implements IContentManager.IContentListener<Feed>
{
    final PSContentManager contentManager;
    final String editionGuid;
    final ContentOptions options;
    /**
     * Receives the final PageCollection or ContentException; failed() tolerates this being null.
     */
    final IContentManager.IContentListener contentListener;
    PSContentManagerEditionListener(PSContentManager contentManager, String editionGuid, ContentOptions options, IContentManager.IContentListener contentListener)
    {
        this.contentManager = contentManager;
        this.editionGuid = editionGuid;
        this.options = options;
        this.contentListener = contentListener;
    }

    @Override
    public void deliverContent(Feed feed)
    {
        try
        {
            feed.setId(editionGuid);
            ReaderEditionParser editionParser = new ReaderEditionParser(feed);
            // Pages are parsed only when a page type was requested, so an empty or null pageType
            // leaves page parsing off.
            editionParser.setParsePages(!TextUtils.isEmpty(options.pageType));

            //Parse the feed data
            Object data = contentManager.mParserManager.parse(editionParser, feed.getContent(), null);
            // A parse result that is not a PageCollection is reported as a parse failure.
            if (data instanceof PageCollection)
            {
                PageCollection collection = (PageCollection) data;
                PageCollection oldCollection = null;
                // For a cached feed, the stored edition with the parsed collection's id is looked
                // up and the fresh collection is merged into it with addContent, so the stored
                // object, not the parsed one, goes on from here.
                if (feed.isFromCache())
                {
                    oldCollection = contentManager.mReaderEditionDao.getEdition(collection.getId());
                    contentManager.checkReaderPages(collection, "normal");
                    if (oldCollection != null)
                    {
                        oldCollection.addContent(collection);
                    }
                }

                if (oldCollection == null)
                {
                    oldCollection = collection;
                }

                List<BaseReaderPage> pages = oldCollection.getPages();
                if (oldCollection != null && pages != null)
                {
                    // Every page takes the collection's cache flag, overwriting whatever flag the
                    // page had before.
                    for (BaseReaderPage page : pages)
                    {
                        page.setIsFromCache(oldCollection.isFromCache());
                    }

                    if (options != null)
                    {
                        // bookmarked and downloaded are applied only when set, so a null option
                        // keeps the flag the collection already carries, such as one read from the
                        // stored edition.
                        if (options.bookmarked != null)
                        {
                            oldCollection.setIsBookmarked(options.bookmarked);
                        }
                        if (options.downloaded != null)
                        {
                            oldCollection.setIsDownloaded(options.downloaded);
                        }
                    }

                    contentManager.insertEditionIfNeeded(oldCollection, pages, "normal", contentListener);

                    //Download the Popups when the page type is popup
                    if ("popup".equals(options.pageType))
                    {
                        // For the popup page type, delivery is left to downloadEditionArticles;
                        // all other types are delivered directly below.
                        contentManager.downloadEditionArticles(editionGuid, options, oldCollection, pages, contentListener);
                    }
                    else
                    {
                        contentListener.deliverContent(oldCollection);
                    }
                }
                else
                {
                    contentListener.failed(new ContentException(ContentException.Reason.CACHE_ERROR, PSContentManager.TAG));
                }
            }
            else
            {
                failed(new ContentException(ContentException.Reason.PARSE_FAILED, PSContentManager.TAG));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            failed(new ContentException(ContentException.Reason.EXCEPTION, PSContentManager.TAG, e));
        }
    }

    @Override
    public void failed(ContentException exception)
    {
        //Notify failed listener
        if (contentListener != null)
        {
            contentListener.failed(exception);
        }
    }
}
