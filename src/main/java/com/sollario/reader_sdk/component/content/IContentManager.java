package com.sollario.reader_sdk.component.content;

import androidx.lifecycle.LiveData;

import com.sollario.reader_sdk.component.downloads2.edition.PSEditionManager;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ByteContent;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.Feed;
import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.component.object.content.PageCollection;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.object.content.ReaderPage;
import com.sollario.reader_sdk.component.object.content.ReaderPublication;
import com.sollario.reader_sdk.component.object.content.SimpleContent;

import java.util.List;

/**
 * Editions, pages, articles and files, from the database when stored and from the server
 * otherwise. Each request gets exactly one callback (deliverContent or failed), which may come on
 * a background thread.
 */
public interface IContentManager {

    /**
     * The publication in options.uniqueId with its editions, in the order the server lists them.
     */
    void getPublication(ContentOptions options, IContentListener<ReaderPublication> contentListener);

    /**
     * The edition with its pages ("normal" page type).
     */
    void getEdition(String editionGuid, IContentListener<PageCollection> contentListener);

    /**
     * The edition with its pages; with page type "popup" its articles too. Non-null bookmarked and
     * downloaded options are stored on the edition (and on its articles), and forceMove stores
     * requestedPath as the edition's directory.
     */
    void getEdition(String editionGuid, ContentOptions options, IContentListener<PageCollection> contentListener);

    /**
     * As getEdition with options of the given page type (null means "normal").
     */
    void getEdition(String editionGuid, String pageType, IContentListener<PageCollection> contentListener);

    /**
     * The edition with its articles set (a ReaderEdition).
     */
    void getEditionArticlesOnly(PageCollection edition, IContentListener<PageCollection> contentListener);

    /**
     * The stored edition, with its pages (and articles for page type "popup"), emitted when it
     * changes.
     */
    LiveData<ReaderEdition> getDistinctLiveEdition(String editionGuid, ContentOptions options);

    /**
     * Stored pages of the edition ("" or null for all editions) matching the options' pageType,
     * pageId, bookmarked and downloaded values, by page number.
     */
    void getPageListFromDb(String editionGuid, ContentOptions options, IContentListListener<List<? extends BaseReaderPage>> contentListener);

    /**
     * Stored pages with the given ids matching the options, by page number.
     */
    void getPageListFromDb(List<String> pageIds, ContentOptions options, IContentListListener<List<? extends BaseReaderPage>> contentListener);

    LiveData<List<ReaderPage>> getLivePageListFromDb(String editionGuid, ContentOptions options);

    /**
     * The stored page options.pageId of the edition (null when there is none).
     */
    void getPageFromDb(String editionGuid, ContentOptions options, IContentListener<BaseReaderPage> contentListener);

    LiveData<ReaderPage> getLivePage(String editionGuid, ContentOptions options);

    /**
     * The page's content, carrying the page's id: a ByteContent (the PDF) for edition pages, a
     * PopupContentObject for articles. Read from the page's file when it has one, else fetched and
     * the page given the new file's location.
     */
    void getPageContent(BaseReaderPage page, String pageType, IContentListener<SimpleContent<?>> contentListener);

    void getPageContent(BaseReaderPage page, IContentListener<SimpleContent<?>> contentListener);

    /**
     * Stores the page, merged with the stored one when it holds no content.
     */
    void insertPage(BaseReaderPage page, IContentListener<BaseReaderPage> contentListener);

    /**
     * Writes the page over the stored one.
     */
    void updatePage(BaseReaderPage page, IContentListener<BaseReaderPage> contentListener);

    /**
     * Moves the content's file (if it has one) into path and stores the content with its new
     * directory and its current flags.
     */
    void moveContent(IContent content, String path, IContentListener<IContent> contentListener);

    /**
     * Downloads a zip with progress; delivers a ByteContent whose id is the download id and whose
     * zip location is the downloaded file's URI.
     */
    void getZip(String url, ContentOptions options, IContentProgressListener contentListener);

    /**
     * Deletes the downloaded file of a zip download once it has been copied.
     */
    void deleteTempZip(long downloadId, IContentListener<Long> contentListener);

    /**
     * An image's bytes from a URL (cached or downloaded) or from a local file path.
     */
    void getImage(String url, ContentOptions options, IContentListener<ByteContent> contentListener);

    /**
     * A text file (cached or downloaded).
     */
    void getFeed(String url, ContentOptions options, IContentListener<Feed> contentListener);

    interface IContentListener<T> {
        void deliverContent(T content);

        void failed(ContentException exception);
    }

    interface IContentListListener<T> extends IContentListener<T> {
    }

    interface IContentProgressListener extends IContentListener<IContent> {
        /**
         * progress is 0 to 100.
         */
        void progressUpdate(String url, int progress, PSEditionManager.PSDownloadState state);
    }
}
