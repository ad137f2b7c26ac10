/*
 * Implements the content manager contract. Each public request is queued through run on the single
 * executor and fetches the other managers through ensureManagers. It is answered from the DAOs
 * when possible, and otherwise through fromCacheOrNetwork or download. A download registers the
 * caller's listener in mContentListeners, keyed by URL and by the download-listener object. The
 * feed and progress listener classes look it up with getDownloadListener and clear it with
 * removeContentListener. deliver and fail wrap every callback, so a throwing listener is logged
 * and the request is not disturbed.
 */
package com.sollario.reader_sdk.component.content;

import android.app.Application;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.Transformations;

import com.google.gson.Gson;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.downloads2.IDownloadsManager;
import com.sollario.reader_sdk.component.downloads2.IEndpointManager;
import com.sollario.reader_sdk.component.downloads2.cache.CachedObject;
import com.sollario.reader_sdk.component.downloads2.cache.ICacheManager;
import com.sollario.reader_sdk.component.object.content.BaseContent;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ByteContent;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.Feed;
import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.component.object.content.PageCollection;
import com.sollario.reader_sdk.component.object.content.PageGroups;
import com.sollario.reader_sdk.component.object.content.PopupContentObject;
import com.sollario.reader_sdk.component.object.content.PopupPage;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.object.content.ReaderPage;
import com.sollario.reader_sdk.component.object.content.ReaderPublication;
import com.sollario.reader_sdk.component.object.content.SimpleContent;
import com.sollario.reader_sdk.component.object.db.ContentDatabase;
import com.sollario.reader_sdk.component.object.db.dao.BaseDao;
import com.sollario.reader_sdk.component.object.db.dao.BaseReaderPageDao;
import com.sollario.reader_sdk.component.object.db.dao.PopupPageDao;
import com.sollario.reader_sdk.component.object.db.dao.ReaderEditionDao;
import com.sollario.reader_sdk.component.object.db.dao.ReaderPageDao;
import com.sollario.reader_sdk.component.parser.PSParserManager;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Editions, pages and articles are kept in ContentDatabase (ReaderEdition, ReaderPage, PopupPage)
 * and fetched from the server through the downloads manager when they are not stored. Server data
 * is JSON whose keys are the model's field names. Database and file work runs in order on one
 * background thread; download results arrive on the cache manager's thread. Either way the
 * callbacks come off the main thread.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class PSContentManager implements IContentManager {
    // Also passed as the source of every ContentException built here.
    static final String TAG = "PS_" + PSContentManager.class.getSimpleName();
    private static final String POPUP = "popup";
    private static final Gson GSON = new Gson();

    private final Application mApplication;
    // One thread, so jobs run in the order they are submitted; a slow job such as a file move or
    // DAO query delays every later request.
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    final ReaderEditionDao mReaderEditionDao;
    private final ReaderPageDao mReaderPageDao;
    private final PopupPageDao mPopupPageDao;
    /**
     * The content listener waiting for each download, by URL and by the download listener
     * (PSContentManagerFeedListener or PSContentManagerProgressListener) that serves it.
     */
    private final HashMap<String, HashMap<IDownloadsManager.IDownloaderListener, IContentListener>> mContentListeners = new HashMap<>();

    // Volatile because ensureManagers sets these under the instance lock, but they are read
    // without it, including from the cache manager's callbacks.
    volatile PSParserManager mParserManager;
    volatile IDownloadsManager mDownloadsManager;
    private volatile IEndpointManager mEndpointManager;
    private volatile IPathManager mPathManager;
    private volatile ICacheManager mCacheManager;

    public PSContentManager(Application application) {
        mApplication = application;
        // All three DAOs come from the one ContentDatabase this manager creates.
        ContentDatabase database = ContentDatabase.create(application);
        mReaderEditionDao = database.getReaderEditionDao();
        mReaderPageDao = database.getReaderPageDao();
        mPopupPageDao = database.getPopupDao();
    }

    /*************************************************************************************
     * Editions
     *************************************************************************************/

    @Override
    public void getPublication(final ContentOptions options, final IContentListener<ReaderPublication> contentListener) {
        // The database is not read here; the publication's edition list is always downloaded as a
        // feed and parsed whole with Gson.
        run(contentListener, () -> {
            ensureManagers();
            // Null options or an empty guid fail as INVALID_URL before any network work.
            String publicationGuid = options != null ? options.uniqueId : null;
            if (TextUtils.isEmpty(publicationGuid)) {
                fail(contentListener, new ContentException(ContentException.Reason.INVALID_URL, TAG));
                return;
            }
            ReaderPublication publication = new ReaderPublication();
            publication.setId(publicationGuid);
            String url = mEndpointManager.getEditionsForPublicationEndpoint(publication, -1, false).toString();
            // With no requested path and no edition guid, dirFor falls back to the content folder
            // in the app cache.
            download(url, dirFor(options.requestedPath, null), true, new IContentListener<Feed>() {
                @Override
                public void deliverContent(Feed feed) {
                    ReaderPublication parsed = null;
                    try {
                        parsed = GSON.fromJson(feed.getContent(), ReaderPublication.class);
                    } catch (Exception e) {
                        Log.e(TAG, "getPublication: " + url, e);
                    }
                    // A parse exception and a feed that parses to null both end as PARSE_FAILED;
                    // the exception itself is only logged.
                    if (parsed != null) {
                        deliver(contentListener, parsed);
                    } else {
                        fail(contentListener, new ContentException(ContentException.Reason.PARSE_FAILED, TAG));
                    }
                }

                @Override
                public void failed(ContentException exception) {
                    fail(contentListener, exception);
                }
            });
        });
    }

    @Override
    public void getEdition(String editionGuid, IContentListener<PageCollection> contentListener) {
        // Default options mean page type normal with no flags and no forceMove, so nothing stored
        // is changed.
        getEdition(editionGuid, new ContentOptions(), contentListener);
    }

    @Override
    public void getEdition(String editionGuid, String pageType, IContentListener<PageCollection> contentListener) {
        ContentOptions options = new ContentOptions();
        // A null page type keeps the default normal rather than matching every type.
        if (pageType != null) options.pageType = pageType;
        getEdition(editionGuid, options, contentListener);
    }

    /**
     * A stored edition with stored pages is answered from the database. Otherwise its feed is
     * fetched and PSContentManagerEditionListener parses, stores and delivers it.
     */
    @Override
    public void getEdition(final String editionGuid, ContentOptions options, final IContentListener<PageCollection> contentListener) {
        // Null options become defaults here, so applyOptions and the popup check below never see
        // null.
        final ContentOptions opts = options != null ? options : new ContentOptions();
        run(contentListener, () -> {
            ensureManagers();
            // An empty guid fails as INVALID_EDITION without touching the database.
            if (TextUtils.isEmpty(editionGuid)) {
                fail(contentListener, new ContentException(ContentException.Reason.INVALID_EDITION, TAG));
                return;
            }
            ReaderEdition edition = mReaderEditionDao.getEdition(editionGuid);
            // Pages are read only when the edition row exists; an edition stored without pages is
            // downloaded again as if it were unknown.
            List<ReaderPage> pages = edition != null ? mReaderPageDao.getPages(editionGuid) : null;
            if (pages == null || pages.isEmpty()) {
                String url = mEndpointManager.getEditionEndpoint(editionGuid).toString();
                download(url, dirFor(opts.requestedPath, editionGuid), true, new PSContentManagerEditionListener(this, editionGuid, opts, contentListener));
                return;
            }

            edition.setPages(pages);
            // Only a change to the flags or folder is written back, so a plain read causes no
            // database write.
            if (applyOptions(edition, opts)) write(edition);
            // For articles, downloadEditionArticles delivers the edition instead, possibly after a
            // network fetch, so exactly one of the two paths calls the listener.
            if (POPUP.equals(opts.pageType)) {
                downloadEditionArticles(editionGuid, opts, edition, edition.getPages(), contentListener);
            } else {
                deliver(contentListener, edition);
            }
        });
    }

    @Override
    public void getEditionArticlesOnly(final PageCollection edition, final IContentListener<PageCollection> contentListener) {
        run(contentListener, () -> {
            ensureManagers();
            if (edition == null || TextUtils.isEmpty(edition.getId())) {
                fail(contentListener, new ContentException(ContentException.Reason.INVALID_EDITION, TAG));
                return;
            }
            // Fresh options carry no flags, so stored articles are delivered unchanged and fetched
            // ones are stored without flags; with no requested path, a fetch goes to the edition's
            // temp folder.
            downloadEditionArticles(edition.getId(), new ContentOptions(), edition, edition.getPages(), contentListener);
        });
    }

    @Override
    public LiveData<ReaderEdition> getDistinctLiveEdition(final String editionGuid, ContentOptions options) {
        // Decided once, when the LiveData is made, not on each emission.
        final boolean withArticles = options != null && POPUP.equals(options.pageType);
        final MediatorLiveData<ReaderEdition> liveEdition = new MediatorLiveData<>();
        // Each emission is completed on the executor, so the page queries run off the main thread
        // where MediatorLiveData calls its sources, and they stay in order with other content
        // jobs.
        liveEdition.addSource(mReaderEditionDao.getLiveEdition(editionGuid), stored -> mExecutor.execute(() -> {
            try {
                // An unknown or deleted edition is posted as null.
                if (stored != null) {
                    stored.setPages(mReaderPageDao.getPages(stored.getId()));
                    if (withArticles) stored.setArticles(new PageGroups(new ArrayList<BaseReaderPage>(mPopupPageDao.getPages(stored.getId()))));
                }
            } catch (Exception e) {
                Log.e(TAG, "getDistinctLiveEdition: " + editionGuid, e);
            }
            liveEdition.postValue(stored);
        }));
        // Emissions equal by equals to the previous one are dropped, so observers are not called
        // again for an unchanged edition.
        return Transformations.distinctUntilChanged(liveEdition);
    }

    /**
     * Gives the collection's pages its guid and the page type where they have none.
     */
    void checkReaderPages(PageCollection collection, String pageType) {
        // A null collection or page list makes this a no-op.
        List<BaseReaderPage> pages = collection != null ? collection.getPages() : null;
        if (pages != null) {
            for (BaseReaderPage page : pages) {
                if (TextUtils.isEmpty(page.editionGuid)) page.editionGuid = collection.getId();
                if (TextUtils.isEmpty(page.pageType)) page.pageType = pageType;
            }
        }
    }

    /**
     * Stores the edition and its pages (a page already stored keeps what the new one lacks, such
     * as its file). Runs on the calling thread; the caller delivers to contentListener.
     */
    void insertEditionIfNeeded(PageCollection collection, List<BaseReaderPage> pages, String pageType, IContentListener contentListener) {
        // Pages are filled in before storing so each row carries the edition guid and page type
        // the selection queries filter on.
        checkReaderPages(collection, pageType);
        // A collection that is not a ReaderEdition has only its pages stored.
        if (collection instanceof ReaderEdition) mReaderEditionDao.upsert((ReaderEdition) collection);
        // Page type popup sends the pages to the article DAO, any other type to the page DAO.
        if (pages != null) pageDao(pageType).insertPages(pages);
    }

    /**
     * Delivers the edition with its articles: the stored ones, else the edition's article list
     * fetched from the server and stored. Runs on the calling thread until the fetch.
     */
    void downloadEditionArticles(final String editionGuid, ContentOptions options, PageCollection collection, List<BaseReaderPage> pages, final IContentListener contentListener) {
        final ReaderEdition edition;
        // A plain PageCollection is wrapped in a new ReaderEdition holding only the id and pages,
        // so articles can be set on it; that wrapper is not stored.
        if (collection instanceof ReaderEdition) {
            edition = (ReaderEdition) collection;
        } else {
            edition = new ReaderEdition();
            edition.setId(editionGuid);
            edition.setPages(pages);
        }

        // Stored articles win: once any exist for the edition, the server list is not fetched
        // again.
        List<PopupPage> stored = mPopupPageDao.getPages(editionGuid);
        if (stored != null && !stored.isEmpty()) {
            for (PopupPage article : stored) {
                // Each article whose flags changed is written back on its own.
                if (applyFlags(article, options)) write(article);
            }
            edition.setArticles(new PageGroups(new ArrayList<BaseReaderPage>(stored)));
            deliver(contentListener, edition);
            return;
        }

        // The article-list URL stored with the edition is preferred; the endpoint manager builds
        // one only when none is stored.
        String url = mReaderEditionDao.getPopupListUrlForEditionGuid(editionGuid);
        if (TextUtils.isEmpty(url)) url = mEndpointManager.getPopupListEndpoint(edition).toString();
        // The reader asks the downloads manager whether this URL is still being fetched.
        options.additionalUrl = url;
        // The list goes under the requested path or, by default, the edition's temp folder.
        download(url, dirFor(options.requestedPath, editionGuid), true, new IContentListener<Feed>() {
            @Override
            public void deliverContent(Feed feed) {
                List<PopupPage> articles;
                try {
                    // A body that parses to a null array makes Arrays.asList throw, which ends as
                    // INVALID_ARTICLES in the catch below.
                    articles = Arrays.asList(GSON.fromJson(feed.getContent(), PopupPage[].class));
                    for (PopupPage article : articles) {
                        if (TextUtils.isEmpty(article.editionGuid)) article.editionGuid = editionGuid;
                        // Every fetched article is given type popup whatever the server sent,
                        // since that type selects the article DAO and the article queries.
                        article.pageType = POPUP;
                        // Flags are set before the insert, so they are stored with the new rows.
                        applyFlags(article, options);
                    }
                    mPopupPageDao.insertPages(articles);
                } catch (Exception e) {
                    fail(contentListener, new ContentException(ContentException.Reason.INVALID_ARTICLES, TAG, e));
                    return;
                }
                // The copy into an ArrayList widens the PopupPage list to the BaseReaderPage list
                // PageGroups takes.
                edition.setArticles(new PageGroups(new ArrayList<BaseReaderPage>(articles)));
                deliver(contentListener, edition);
            }

            @Override
            public void failed(ContentException exception) {
                fail(contentListener, exception);
            }
        });
    }

    /**
     * Puts the options' non-null bookmarked and downloaded flags on the content; true when that
     * changed it.
     */
    private static boolean applyFlags(BaseContent content, ContentOptions options) {
        // Example: bookmarked TRUE on an unbookmarked page sets it and returns true. With
        // bookmarked null and downloaded FALSE on a downloaded page, only downloaded is cleared.
        boolean changed = false;
        if (options.bookmarked != null && options.bookmarked != content.isBookmarked()) {
            content.setIsBookmarked(options.bookmarked);
            changed = true;
        }
        if (options.downloaded != null && options.downloaded != content.isDownloaded()) {
            content.setIsDownloaded(options.downloaded);
            changed = true;
        }
        return changed;
    }

    /**
     * Puts the options' flags on the content and, with forceMove, the requested folder; true when
     * that changed it.
     */
    private boolean applyOptions(BaseContent content, ContentOptions options) {
        boolean changed = applyFlags(content, options);
        // Both sides are compared in separator-terminated form: a requested "/data/x" becomes
        // "/data/x/" and causes no write when the content dir is already "/data/x/". No file moves
        // here; only the recorded folder changes.
        if (options.forceMove && !TextUtils.isEmpty(options.requestedPath) && !dirPath(options.requestedPath).equals(content.getContentDir())) {
            content.setContentDir(dirPath(options.requestedPath));
            changed = true;
        }
        return changed;
    }

    /*************************************************************************************
     * Pages
     *************************************************************************************/

    @Override
    public void getPageListFromDb(final String editionGuid, final ContentOptions options, final IContentListListener<List<? extends BaseReaderPage>> contentListener) {
        final ContentOptions opts = options != null ? options : new ContentOptions();
        run(contentListener, () -> {
            // Only the database is used, so ensureManagers is not needed. A popup type lists
            // articles, and any other type, null included, lists edition pages. Empty guid or type
            // values add no filter.
            deliver(contentListener, pageDao(opts.pageType).getListSelection(selection(editionGuid, opts), "pageNum"));
        });
    }

    @Override
    public void getPageListFromDb(final List<String> pageIds, final ContentOptions options, final IContentListListener<List<? extends BaseReaderPage>> contentListener) {
        final ContentOptions opts = options != null ? options : new ContentOptions();
        run(contentListener, () -> {
            HashMap<String, Object> selection = selection(null, opts);
            // The id list replaces any pageId from the options, since both use the key id. A null
            // pageIds throws in this copy and fails through run as EXCEPTION.
            selection.put("id", new ArrayList<>(pageIds));
            deliver(contentListener, pageDao(opts.pageType).getListSelection(selection, "pageNum"));
        });
    }

    @Override
    public LiveData<List<ReaderPage>> getLivePageListFromDb(String editionGuid, ContentOptions options) {
        ContentOptions opts = options != null ? options : new ContentOptions();
        // Not queued: the DAO's LiveData query is returned directly, with the same selection rules
        // as the list call.
        return pageDao(opts.pageType).getLiveListSelection(selection(editionGuid, opts), "pageNum");
    }

    @Override
    public void getPageFromDb(final String editionGuid, final ContentOptions options, final IContentListener<BaseReaderPage> contentListener) {
        final ContentOptions opts = options != null ? options : new ContentOptions();
        run(contentListener, () -> {
            // Without options.pageId the selection matches every page of the edition that fits the
            // other filters, so pass pageId to get a specific page.
            deliver(contentListener, (BaseReaderPage) pageDao(opts.pageType).getSelection(selection(editionGuid, opts)));
        });
    }

    @Override
    public LiveData<ReaderPage> getLivePage(String editionGuid, ContentOptions options) {
        ContentOptions opts = options != null ? options : new ContentOptions();
        return pageDao(opts.pageType).getLiveSelection(selection(editionGuid, opts));
    }

    @Override
    public void getPageContent(BaseReaderPage page, IContentListener<SimpleContent<?>> contentListener) {
        // With no explicit type, the page's own type decides. A null page reaches the other
        // overload and fails there as EXCEPTION when getFullPath throws.
        getPageContent(page, page != null ? page.getPageType() : null, contentListener);
    }

    @Override
    public void getPageContent(final BaseReaderPage page, final String pageType, final IContentListener<SimpleContent<?>> contentListener) {
        run(contentListener, () -> {
            ensureManagers();
            // An article is recognised by class or by the requested type, so a ReaderPage
            // requested as popup is parsed as an article.
            final boolean article = page instanceof PopupPage || POPUP.equals(pageType);
            String path = page.getFullPath();
            // A file already on disk is used without the cache or the network.
            if (path != null && new File(path).isFile()) {
                deliver(contentListener, pageContent(page, article, new File(path)));
                return;
            }

            // The URL comes from the page first; edition pages fall back to the PDF endpoint. An
            // article without a URL has no fallback and fails as INVALID_URL.
            String url = !TextUtils.isEmpty(page.getUrl()) ? page.getUrl() : article ? null : mEndpointManager.getPdfEndpoint(page).toString();
            if (TextUtils.isEmpty(url)) {
                fail(contentListener, new ContentException(ContentException.Reason.INVALID_URL, TAG));
                return;
            }
            // Files go to the page's folder, else its edition's temp folder, else the app cache; a
            // cached copy is used when its file still exists.
            fromCacheOrNetwork(url, dirFor(page.getContentDir(), page.getEditionGuid()), article, new IContentListener<SimpleContent<?>>() {
                @Override
                public void deliverContent(SimpleContent<?> content) {
                    try {
                        // The page now points at the fetched file.
                        page.setFileName(content.getFileName());
                        // Only the in-memory page changes; nothing here writes it to the database.
                        page.setContentDir(content.getContentDir());
                        page.setKey(content.getKey());
                        // This runs in a cache or download callback, outside run's try, so read or
                        // parse errors here end as PARSE_FAILED rather than EXCEPTION.
                        deliver(contentListener, pageContent(page, article, new File(content.getFullPath())));
                    } catch (Exception e) {
                        fail(contentListener, new ContentException(ContentException.Reason.PARSE_FAILED, TAG, e));
                    }
                }

                @Override
                public void failed(ContentException exception) {
                    fail(contentListener, exception);
                }
            });
        });
    }

    @Override
    public void insertPage(final BaseReaderPage page, final IContentListener<BaseReaderPage> contentListener) {
        run(contentListener, () -> {
            // The article or page DAO is chosen by the page's class, not by its pageType field.
            pageDao(page).upsertPage(page);
            deliver(contentListener, page);
        });
    }

    @Override
    public void updatePage(final BaseReaderPage page, final IContentListener<BaseReaderPage> contentListener) {
        run(contentListener, () -> {
            write(page);
            deliver(contentListener, page);
        });
    }

    @Override
    public void moveContent(final IContent content, final String path, final IContentListener<IContent> contentListener) {
        run(contentListener, () -> {
            ensureManagers();
            // Anything other than a BaseContent, or an empty path, fails as INVALID_PAGES before
            // any file is touched.
            if (!(content instanceof BaseContent) || TextUtils.isEmpty(path)) {
                fail(contentListener, new ContentException(ContentException.Reason.INVALID_PAGES, TAG));
                return;
            }
            BaseContent item = (BaseContent) content;
            // An in-memory page may carry no file while its stored row has one: that file moves.
            BaseContent stored = item.getFullPath() == null && item instanceof BaseReaderPage ? pageDao((BaseReaderPage) item).getPage(item.getId()) : null;
            // A stored row lends its folder and file name only when it actually has a file.
            if (stored != null && stored.getFullPath() != null) {
                item.setContentDir(stored.getContentDir());
                item.setFileName(stored.getFileName());
            }
            // Example: path "/sdcard/keep" becomes "/sdcard/keep/", and a file at
            // "/cache/e1/p3.pdf" moves to "/sdcard/keep/p3.pdf".
            String dir = dirPath(path);
            String from = item.getFullPath();
            boolean moved = false;
            // With no file on disk nothing moves, but the new folder is still recorded and written
            // below.
            if (from != null && new File(from).isFile()) {
                File to = new File(dir, item.getFileName());
                // A move onto itself is skipped. Otherwise an existing target is deleted first,
                // because commons-io moveFile refuses an existing destination.
                if (!to.getAbsolutePath().equals(new File(from).getAbsolutePath())) {
                    FileUtils.deleteQuietly(to);
                    FileUtils.forceMkdirParent(to);
                    FileUtils.moveFile(new File(from), to);
                    moved = true;
                }
            }
            // The folder is recorded and the row written whether or not a file moved.
            item.setContentDir(dir);
            write(item);
            // The cache record follows the file.
            if (moved && !TextUtils.isEmpty(item.getUrl())) mCacheManager.addToCache(dir, item.getUrl(), null);
            // The caller's own object is delivered; it is the same instance as item, now pointing
            // at the new folder.
            deliver(contentListener, content);
        });
    }

    /**
     * The page's content read from the file, carrying the page's id and the file's location. An
     * article file is a JSON object with the PopupContentObject fields.
     */
    private SimpleContent<?> pageContent(BaseReaderPage page, boolean article, File file) throws Exception {
        // For edition pages the PDF bytes are not read here; the ByteContent carries only the id,
        // URL, key and file location.
        SimpleContent<?> content = article ? parseArticle(FileUtils.readFileToString(file, StandardCharsets.UTF_8)) : new ByteContent();
        content.setId(page.getId());
        content.setUrl(page.getUrl());
        content.setKey(page.getKey());
        // The parent path plus a separator matches the separator-terminated folders used
        // throughout: "/a/b/p.pdf" gives "/a/b/".
        content.setContentDir(file.getParent() + File.separator);
        content.setFileName(file.getName());
        content.setIsFromZip(page.isFromZip());
        return content;
    }

    private static PopupContentObject parseArticle(String json) throws JSONException {
        // Missing keys give empty strings, and parentPage 0, through optString and optInt;
        // malformed JSON throws JSONException.
        JSONObject object = new JSONObject(json);
        PopupContentObject article = new PopupContentObject();
        article.setHeadline(object.optString("headline"));
        article.setAuthor(object.optString("author"));
        article.setBody(object.optString("body"));
        article.setShareLink(object.optString("shareLink"));
        article.setImageUrl(object.optString("imageUrl"));
        article.setParentPage(object.optInt("parentPage"));
        return article;
    }

    /*************************************************************************************
     * Files
     *************************************************************************************/

    /**
     * The zip is downloaded for the edition whose zipUrl it is, into its own download folder; the
     * cache records it under options.requestedPath, where the edition manager copies it.
     */
    @Override
    public void getZip(final String url, final ContentOptions options, final IContentProgressListener contentListener) {
        run(contentListener, () -> {
            ensureManagers();
            if (TextUtils.isEmpty(url)) {
                fail(contentListener, new ContentException(ContentException.Reason.INVALID_URL, TAG));
                return;
            }
            HashMap<String, Object> byZipUrl = new HashMap<>();
            byZipUrl.put("zipUrl", url);
            // The edition is looked up by its stored zipUrl; with no match the URL itself is
            // passed to the downloads manager as the guid.
            ReaderEdition edition = mReaderEditionDao.getSelection(byZipUrl);
            String guid = edition != null ? edition.getId() : url;
            // When options are given, the caller's own object is used, so its requestedPath is
            // rewritten below.
            ContentOptions opts = options != null ? options : new ContentOptions();
            // The edition manager appends the zip's file name to requestedPath, so it must end
            // with a separator.
            opts.requestedPath = dirFor(opts.requestedPath, edition != null ? guid : null);

            // The caller is registered before the download starts, so even an immediate callback
            // finds it.
            PSContentManagerProgressListener downloadListener = new PSContentManagerProgressListener(this);
            addContentListener(url, downloadListener, contentListener);
            mDownloadsManager.downloadBig(url, guid, opts.requestedPath, downloadListener);
        });
    }

    @Override
    public void deleteTempZip(long downloadId, IContentListener<Long> contentListener) {
        // This runs on the caller's thread rather than the executor and delivers the id right
        // after the cancel call. There is no failed callback; an exception from the cancel reaches
        // the caller directly.
        ensureManagers();
        mDownloadsManager.cancelDownload(String.valueOf(downloadId), true);
        deliver(contentListener, downloadId);
    }

    @Override
    public void getImage(final String url, final ContentOptions options, final IContentListener<ByteContent> contentListener) {
        run(contentListener, () -> {
            ensureManagers();
            // http and https URLs go through the cache; anything else is read as a file path or
            // file URI.
            if (isHttp(url)) {
                fromCacheOrNetwork(url, dirFor(options != null ? options.requestedPath : null, null), false, contentListener);
                return;
            }
            // Not a URL: a local file, such as the path the cache gave for a URL.
            File file = TextUtils.isEmpty(url) ? null : new File(Uri.parse(url).getPath());
            // Uri.parse(...).getPath() takes the path part of a file URI or a plain path. An empty
            // url, or a path with no file behind it, fails as INVALID_IMAGE.
            if (file != null && file.isFile()) {
                deliver(contentListener, new ByteContent(new CachedObject(url, file.getName(), file.getParent() + File.separator, file.getName())));
            } else {
                fail(contentListener, new ContentException(ContentException.Reason.INVALID_IMAGE, TAG));
            }
        });
    }

    @Override
    public void getFeed(final String url, final ContentOptions options, final IContentListener<Feed> contentListener) {
        run(contentListener, () -> {
            ensureManagers();
            // A non-http url fails inside fromCacheOrNetwork as INVALID_URL.
            fromCacheOrNetwork(url, dirFor(options != null ? options.requestedPath : null, null), true, contentListener);
        });
    }

    /**
     * Delivers the URL's cached file when it is there, else downloads it into dir; as a Feed
     * (feed true) or a ByteContent.
     */
    private void fromCacheOrNetwork(final String url, final String dir, final boolean feed, final IContentListener contentListener) {
        if (!isHttp(url)) {
            fail(contentListener, new ContentException(ContentException.Reason.INVALID_URL, TAG));
            return;
        }
        // The lookup answers through this listener, so both the cached delivery and the fallback
        // download start from the cache manager's callback.
        mCacheManager.getCachedObjectByUrl(url, new ICacheManager.CacheDaoListener() {
            @Override
            public void success(CachedObject cachedObject) {
                String path = cachedObject.getFullPath();
                // A cache record whose file is gone counts as a miss and is downloaded again.
                if (path != null && new File(path).isFile()) {
                    deliver(contentListener, feed ? new Feed(cachedObject) : new ByteContent(cachedObject));
                } else {
                    failure(url);
                }
            }

            @Override
            public void failure(String message) {
                // A miss of any kind, including a failed lookup, downloads into dir.
                download(url, dir, feed, contentListener);
            }
        });
    }

    /**
     * Downloads url into dir; PSContentManagerFeedListener (feed true) or
     * PSContentManagerProgressListener hands the result to contentListener.
     */
    private void download(String url, String dir, boolean feed, IContentListener contentListener) {
        // A new download listener per call keeps this caller separate even while another request
        // for the same URL is running.
        IDownloadsManager.IDownloaderListener downloadListener = feed ? new PSContentManagerFeedListener(this) : new PSContentManagerProgressListener(this);
        addContentListener(url, downloadListener, contentListener);
        mDownloadsManager.download(url, dir, downloadListener);
    }

    // Two levels deep, so each running download of a URL maps its own download listener to its
    // caller; the inner map is created on first use.
    private void addContentListener(String url, IDownloadsManager.IDownloaderListener downloadListener, IContentListener contentListener) {
        synchronized (mContentListeners) {
            HashMap<IDownloadsManager.IDownloaderListener, IContentListener> listeners = mContentListeners.get(url);
            if (listeners == null) {
                listeners = new HashMap<>();
                mContentListeners.put(url, listeners);
            }
            listeners.put(downloadListener, contentListener);
        }
    }

    // Null once the URL or this download listener is no longer registered, for instance after
    // removeContentListener.
    IContentManager.IContentListener getDownloadListener(String url, IDownloadsManager.IDownloaderListener downloadListener) {
        synchronized (mContentListeners) {
            HashMap<IDownloadsManager.IDownloaderListener, IContentListener> listeners = mContentListeners.get(url);
            return listeners != null ? listeners.get(downloadListener) : null;
        }
    }

    // The URL entry is dropped with its last listener, so no URL keeps an empty inner map.
    void removeContentListener(String url, IDownloadsManager.IDownloaderListener downloadListener) {
        synchronized (mContentListeners) {
            HashMap<IDownloadsManager.IDownloaderListener, IContentListener> listeners = mContentListeners.get(url);
            if (listeners != null) {
                listeners.remove(downloadListener);
                if (listeners.isEmpty()) mContentListeners.remove(url);
            }
        }
    }

    /*************************************************************************************
     * Helpers
     *************************************************************************************/

    /**
     * The other managers, taken from ReaderManager on first use.
     */
    private synchronized void ensureManagers() {
        // mDownloadsManager is assigned last, so once it is non-null the other four are set too.
        // The lock stops two threads from fetching them at the same time.
        if (mDownloadsManager == null) {
            ReaderManager readerManager = ReaderManager.getInstance();
            mParserManager = readerManager.getParserManager();
            mEndpointManager = readerManager.getEndpointManager();
            mPathManager = readerManager.getPathManager();
            mCacheManager = readerManager.getCacheManager();
            mDownloadsManager = readerManager.getDownloadsManager();
        }
    }

    private BaseReaderPageDao pageDao(String pageType) {
        // popup selects the article DAO; every other value, null included, selects the page DAO.
        return POPUP.equals(pageType) ? mPopupPageDao : mReaderPageDao;
    }

    private BaseReaderPageDao pageDao(BaseReaderPage page) {
        return page instanceof PopupPage ? mPopupPageDao : mReaderPageDao;
    }

    /**
     * Writes the content over its stored row, inserting it when there is none.
     */
    private void write(BaseContent content) {
        // Only articles, pages and editions are stored, with PopupPage tested first; any other
        // content is skipped without an error.
        BaseDao dao = content instanceof PopupPage ? mPopupPageDao
                : content instanceof ReaderPage ? mReaderPageDao
                : content instanceof ReaderEdition ? mReaderEditionDao : null;
        // An insert result of -1 is read as the row already existing, and update then overwrites
        // it.
        if (dao != null && dao.insert(content) == -1) dao.update(content);
    }

    // Empty strings and null flags add no filter. Example: guid "e1", type normal and bookmarked
    // TRUE give editionGuid e1, pageType normal and isBookmarked true.
    private static HashMap<String, Object> selection(String editionGuid, ContentOptions options) {
        HashMap<String, Object> selection = new HashMap<>();
        if (!TextUtils.isEmpty(editionGuid)) selection.put("editionGuid", editionGuid);
        if (!TextUtils.isEmpty(options.pageType)) selection.put("pageType", options.pageType);
        if (!TextUtils.isEmpty(options.pageId)) selection.put("id", options.pageId);
        if (options.bookmarked != null) selection.put("isBookmarked", options.bookmarked);
        if (options.downloaded != null) selection.put("isDownloaded", options.downloaded);
        return selection;
    }

    /**
     * A folder path ending with a separator: the requested one, else the edition's temp folder,
     * else the app's content cache.
     */
    private String dirFor(String requestedPath, String editionGuid) {
        // Example: no requested path with guid "e1" gives the path manager's temp folder for e1;
        // with neither, it gives the content folder under the app cache dir.
        String dir = requestedPath;
        if (TextUtils.isEmpty(dir) && !TextUtils.isEmpty(editionGuid)) dir = mPathManager.getTempDirFor(editionGuid);
        if (TextUtils.isEmpty(dir)) dir = new File(mApplication.getCacheDir(), "content").getPath();
        return dirPath(dir);
    }

    private static String dirPath(String dir) {
        // new File drops a trailing separator before one is added, so "a/b" and "a/b/" both give
        // "a/b/".
        return new File(dir).getPath() + File.separator;
    }

    private static boolean isHttp(String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /**
     * Runs job on the content thread; an exception fails contentListener.
     */
    private void run(IContentListener<?> contentListener, Job job) {
        // Only the job's synchronous part is covered; exceptions thrown later in download or cache
        // callbacks never reach this catch.
        mExecutor.execute(() -> {
            try {
                job.run();
            } catch (Exception e) {
                fail(contentListener, new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
            }
        });
    }

    private interface Job {
        void run() throws Exception;
    }

    private static <T> void deliver(IContentListener<T> contentListener, T content) {
        // A null listener means the result is dropped.
        if (contentListener == null) return;
        try {
            contentListener.deliverContent(content);
        } catch (Exception e) {
            Log.e(TAG, "content listener failed", e);
        }
    }

    private static void fail(IContentListener<?> contentListener, ContentException exception) {
        // Swallowed for the same reason, so a listener's failed method is called at most once per
        // fail.
        if (contentListener == null) return;
        try {
            contentListener.failed(exception);
        } catch (Exception e) {
            Log.e(TAG, "content listener failed", e);
        }
    }
}
