/*
 * Moves each edition download through a persisted state machine. get writes a QUEUED row; most
 * later steps run only after the database observer sees a row's state change, mirrors it into
 * mDownloads, reloads the edition and its articles, and calls onDownloadStateChanged. That method
 * runs the step for the state: fetch the zip, copy it out of the system download, unzip it through
 * a one-at-a-time queue, register the extracted files in the cache, and deliver the edition. The
 * intermediate steps end by writing the next state with addEntry, so row writes, not direct calls,
 * set the order. remove and cancelDownload end in DELETED or CANCELLED rows, which the observer
 * deletes.
 */
package com.sollario.reader_sdk.component.downloads2.edition;

import android.app.Application;
import android.app.DownloadManager;
import android.content.ContentResolver;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.sollario.downloads.components.DownloadStub;
import com.sollario.httputils.filemanager.PS_UnZipper;
import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.content.IPathManager;
import com.sollario.reader_sdk.component.downloads2.IEndpointManager;
import com.sollario.reader_sdk.component.downloads2.cache.CachedObject;
import com.sollario.reader_sdk.component.downloads2.cache.ICacheManager;
import com.sollario.reader_sdk.component.object.config.PSConfigItemState;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ByteContent;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.DownloadEntry;
import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.component.object.content.PageCollection;
import com.sollario.reader_sdk.component.object.content.PageGroups;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.object.db.EditionDatabase;
import com.sollario.reader_sdk.component.threading.PSThreadManager;
import com.sollario.reader_sdk.util.PSUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;

/**
 * Listener progress is split into bands. The zip download maps 0 to 100 onto 0 to 50 by halving,
 * and unzipping reports 50 to 75. The end of unzipping reports 75. Cache registration of the pages
 * and articles then climbs from 75 to 100, and 100 is sent together with the SUCCESS write.
 */
public class PSEditionManager implements IEditionManager
{
    private static final String TAG = "PS_" + PSEditionManager.class.getSimpleName();

    private final Application mApplication;
    /**
     * Collaborators taken from ReaderManager and the constructor argument. They stay null when the
     * constructor's try fails before assigning them.
     */
    private ReaderManager                mReaderManager;
    private EditionDatabase mEditionDatabase;
    private IPathManager                 mPathManager;
    private IEndpointManager             mEndpointManager;
    private ICacheManager mCacheManager;
    /**
     * In-memory copy of the database rows, keyed by edition guid. It is created and filled by
     * updateDownloadsMap, so it stays null until the first observer callback. A state written with
     * addEntry appears here only after the background upsert has been observed, so getState right
     * after addEntry still returns the earlier state.
     */
    private ConcurrentHashMap<String, DownloadEntry> mDownloads;
    /**
     * Progress listeners per edition guid, in a plain HashMap read and written without locking. It
     * is created in the observer callback, so listeners added before that first callback are not
     * recorded. A guid's whole list is removed on success or failure.
     */
    private HashMap<String, ArrayList<IContentManager.IContentProgressListener>> mDownloadListeners;

    /**
     * Last whole percentage of unzip progress that was sent; setCurrent skips a callback whose
     * percentage equals it. The field is shared by all editions, and the extraction queue starts
     * one unzip at a time.
     */
    private int oldProgress;
    /**
     * File count reported by the unzipper's setTotal and used as the divisor in setCurrent.
     * deleteEditionZip resets it and oldProgress to -1.
     */
    private int totalFiles;

    /**
     * Unzippers waiting for the running extraction to finish. New ones are inserted at index 0,
     * the bottom of the Stack, while pop takes the top, so they run in arrival order. Adding A
     * then B gives [B, A], and pop returns A.
     */
    private Stack<PS_UnZipper> mExtractionQueue = new Stack<>();
    /**
     * Set when an unzip is started and cleared only when finishedExtraction finds the queue empty.
     * While it is set, extractZipFile queues instead of starting.
     */
    private boolean isExtractionInProgress = false;

    /**
     * Builds the database and starts observing it before the path, endpoint and cache managers are
     * assigned. Everything runs inside one try, so an exception from ReaderManager or the database
     * leaves the later fields null, and the exception is only printed.
     */
    public PSEditionManager(Application application, IPathManager pathManager){
        mApplication = application;
        //Setup defaults
        try{
            mReaderManager = ReaderManager.getInstance();
            mEditionDatabase = EditionDatabase.create(mApplication);

            // An observeForever observer is always active, so every emission of the distinct
            // download rows reaches updateDownloadsMap without a lifecycle owner.
            mEditionDatabase.editionDao().getDistinctEntries().observeForever(
                    downloadEntries ->
                    {
                        // The listener map is created lazily here, which is why
                        // addDownloadListener does nothing until the first emission.
                        if (mDownloadListeners == null) mDownloadListeners = new HashMap<>();
                        updateDownloadsMap(downloadEntries);
                    }
            );

            mPathManager = pathManager;
            mEndpointManager = mReaderManager.getEndpointManager();
            mCacheManager = mReaderManager.getCacheManager();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }


    /*************************************************************************************
     * Publicly facing methods
     *************************************************************************************/

    /**
     * Delete the edition zip from the cached filesystem
     * @param iContent        IContent path for the download
     */
    @Override
    public void deleteEditionZip(IContent iContent) {
        // Also resets the shared unzip counters, so for non-negative counts the first percentage
        // of the next extraction differs from oldProgress and is sent. An exception from
        // getFullPath or from the file lookup ends in the catch, and nothing is deleted.
        try {
            totalFiles = -1;
            oldProgress = -1;
            File zipFile = FileUtils.getFile(iContent.getFullPath());
            if (zipFile.exists()) zipFile.delete();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    //Get an Edition or Zip, default is to unzip after download.
    @Override
    public void get(String id, String publicationId, IContentManager.IContentProgressListener iContentProgressListener) {
        // Uses default ContentOptions. The catch only prints, so an exception thrown here reaches
        // no listener.
        try{
            get(id, publicationId, new ContentOptions(), iContentProgressListener);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds a bare PageCollection holding only the guid and publication id. On the SUCCESS replay
     * this bare object, not a loaded edition, is the one delivered to the listeners.
     */
    public void get(String id, String publicationId, ContentOptions contentOptions, IContentManager.IContentProgressListener iContentProgressListener) {
        PageCollection edition = new PageCollection();
        edition.setEditionGuid(id);
        edition.setPublicationId(publicationId);
        get(edition, contentOptions, iContentProgressListener);
    }

    /**
     * Same as the full overload, with default ContentOptions.
     */
    @Override
    public void get(PageCollection edition, IContentManager.IContentProgressListener iContentProgressListener) {
        get(edition, new ContentOptions(), iContentProgressListener);
    }

    /*
       At this point the user has only interacted with the edition, no work has been done as it
       either it is already downloading in the background or it has not starting downloading
    */
    @Override
    public void get(PageCollection edition, ContentOptions options, IContentManager.IContentProgressListener iContentProgressListener) {
        // When the state is already SUCCESS the success step is replayed directly, which delivers
        // the edition to the listener just added. Otherwise a QUEUED entry is written. If the map
        // already holds QUEUED or an active state, nothing is written and the new listener
        // just joins the running download.
        if (edition != null &&
                !TextUtils.isEmpty(edition.getId())) {
            //Add Listener to our map
            addDownloadListener(edition.getEditionGuid(), iContentProgressListener);

            //We should always verify if the edition is actually already downloaded
            if (matchesState(getState(edition.getEditionGuid()), PSDownloadState.SUCCESS)) {
                onDownloadStateChanged(edition);

            } else if (!isInProgress(edition) && !isQueued(edition)) {
                //If we are not downloading this, let the State Change Handler download
                // Caller options are filled in place, so a ContentOptions object passed in here is
                // changed for the caller too.
                if (TextUtils.isEmpty(options.requestedPath))
                    options.requestedPath = mPathManager.getUpdatedPathForContent(edition);
                if (options.bookmarked == null)
                    options.bookmarked = !edition.isBookmarked();
                if (options.downloaded == null)
                    options.downloaded = !edition.isDownloaded();
                // Only the row is written here. The download starts when the observer sees QUEUED,
                // loads the edition and its articles, and runs the QUEUED branch of
                // onDownloadStateChanged.
                addEntry(edition.getEditionGuid(),
                        PSDownloadState.QUEUED,
                        options);
            }
        }
        else{
            // Reached for a null edition or an empty id, and a null listener is told nothing. The
            // check reads getId, while the listener map and the states are keyed by
            // getEditionGuid.
            if(iContentProgressListener != null){
                iContentProgressListener.failed(new ContentException(ContentException.Reason.INVALID_EDITION, TAG));
            }
        }
    }

    /**
     * Announces the start through an action and a toast, sends 0 percent with the edition's
     * current state, and then hands the zip URL and the options to the content manager. In the
     * state-machine flow the listener passed in is the one built in onDownloadStateChanged, so its
     * progressUpdate halves percentages and writes the state changes it reports.
     */
    @Override
    public void download(PageCollection edition, ContentOptions options, final IContentManager.IContentProgressListener iContentProgressListener){
        //Download using the edition's zip url
        final String editionZipUrl = edition.getZipUrl();
        if(!TextUtils.isEmpty(editionZipUrl)){

            //Let any system listeners know we are about to start downloading
            Action downloadStartedAction = new Action(Action.ActionName.DOWNLOAD_EDITION_STARTED, TAG);
            downloadStartedAction.addParam(Action.ActionParam.STATE, PSConfigItemState.ITEM_STATE.ACTIVE);
            downloadStartedAction.addParam(Action.ActionParam.EDITION_GUID, edition.getEditionGuid());
            // The action carries the ACTIVE state and the guid. onDownloadSuccess and
            // onDownloadFailure send the matching finished and failed actions.
            mReaderManager.getActionManager().notify(downloadStartedAction);

            PSUtils.displayToast(mApplication, mApplication.getString(R.string.downloadManager_downloadingEdition));

            //Start download via ContentManager
            if (iContentProgressListener != null){
                //Start any listeners on 0%
                iContentProgressListener.progressUpdate(editionZipUrl, 0, getState(edition.getEditionGuid()));
            }

            mReaderManager.getContentManager().getZip(editionZipUrl, options, iContentProgressListener);
        }
        else{
            // An empty zip URL fails with INVALID_URL, and nothing is started or written.
            if(iContentProgressListener != null){
                iContentProgressListener.failed(new ContentException(ContentException.Reason.INVALID_URL, TAG));
            }
        }
    }

    /*************************************************************************************
     * Protected Extraction/Download Methods
     *************************************************************************************/

    /**
     * Extracts the edition zip into its content directory, queueing it if another extraction is running
     *
     * @param iContent    The downloaded zip
     * @param edition Edition to be unzipped
     */
    protected void extractZipFile(PageCollection edition, IContent iContent) {
        // Builds an unzipper from the zip's full path into its content directory, then starts it
        // or queues it. Its listener maps file counts onto progress, writes EXTRACTED on success,
        // and routes errors to onExtractionFailure. In both end cases it calls finishedExtraction
        // so the next queued unzip can start.
        try {
            PS_UnZipper.PS_UnZipListener unZipTaskListener = new PS_UnZipper.PS_UnZipListener() {

                @Override
                public void progressBarMax(int max) {
                }

                @Override
                public void setTotal(int totals) {
                    try {
                        // Stored in the shared field so setCurrent can turn the current file index
                        // into a percentage.
                        totalFiles = totals;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void progressBarUpdate(int percentage) {
                }

                @Override
                public void setCurrent(int current) {
                    try {
                        String editionGuid = edition.getEditionGuid();
                        PSDownloadState state = getState(editionGuid);

                        //Extraction covers 50 - 75 percent
                        double prog = ((double) current / (double) totalFiles) * 100;
                        // Worked example: with 200 files, current 100 gives newProg 50, which maps
                        // to 50 + 50/4 = 62 by integer division. A callback whose whole percentage
                        // equals the last one sent returns here and sends nothing.
                        int newProg = (int) prog;
                        if (oldProgress == newProg) return;
                        int progress = 50 + (newProg / 4);

                        notifyDownloadProgressUpdate(editionGuid, edition.getZipUrl(), progress, state);
                        oldProgress = newProg;

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void finishedSuccessfully() {
                    try {
                        // Writing EXTRACTED lets the observer run the EXTRACTED branch, which
                        // calls onExtractionSuccess. finishedExtraction then frees the slot for
                        // the next unzip.
                        addEntry(edition.getEditionGuid(), PSDownloadState.EXTRACTED);
                        finishedExtraction();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void unZipError(Exception e) {
                    e.printStackTrace();
                    try {
                        // Fails the download with ZIP_ERROR: FAILURE is written, the listeners are
                        // dropped and the zip is deleted. The next queued unzip still starts.
                        onExtractionFailure(iContent, edition, e);
                        finishedExtraction();
                    } catch (Exception el) {
                        el.printStackTrace();
                    }
                }
            };

            final PS_UnZipper unZipper = new PS_UnZipper("", iContent.getFullPath(), iContent.getContentDir(), unZipTaskListener);

            // Only an extraction that finds the flag clear starts at once. Later ones wait in the
            // queue until finishedExtraction pops them.
            if(!isExtractionInProgress) {
                isExtractionInProgress = true;
                unZipper.unzip();
            } else {
                synchronized(mExtractionQueue) {
                    mExtractionQueue.add(0, unZipper);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Support only 1 extraction at a time, run one then finished.
    protected void finishedExtraction() {
        // Called after each unzip ends, whether it succeeded or failed. Under the queue lock it
        // either starts the oldest waiting unzipper, keeping the flag set, or clears the flag when
        // none are waiting.
        try {
            synchronized(mExtractionQueue) {
                if (mExtractionQueue.size() > 0) {
                    PS_UnZipper toUnZip = mExtractionQueue.pop();
                    toUnZip.unzip();
                } else {
                    isExtractionInProgress = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Executed when the unzipping has finished successfully, this will process the downloaded files.
     *
     * @param contentDir main edition directory
     * @param iContent  interface object for zip/extracted
     * @param edition    edition parent
     */
    public void onExtractionSuccess(String contentDir, IContent iContent, PageCollection edition) {
        // Reached from the EXTRACTED branch. It checks only that the content directory exists,
        // reports 75 percent, and writes PROCESSING, which the observer turns into
        // processDownload. A missing directory fails with ZIP_ERROR and deletes the zip.
        try {
            File dirPath = new File(contentDir);

            if (dirPath.exists()) {
                String editionGuid = edition.getEditionGuid();
                //Immediately set progress to 75 percent
                notifyDownloadProgressUpdate(editionGuid, edition.getUrl(), 75, getState(editionGuid));
                // The 75 percent update above carries edition.getUrl(), while the other progress
                // updates carry the zip URL.
                addEntry(editionGuid, PSDownloadState.PROCESSING);
            } else {
                onDownloadFailure(iContent, edition, new ContentException(ContentException.Reason.ZIP_ERROR, TAG));
            }
        } catch (Exception e) {
            onDownloadFailure(iContent, edition, e);
        }
    }

    /**
     * Loads the edition from the extracted folder with forceMove and downloaded set, then loads it
     * again with pageType popup to get its articles, and passes the combined edition to
     * processPagesArticles. A missing folder fails with ZIP_ERROR against a new ReaderEdition that
     * holds only the guid as its id.
     */
    public void processDownload(String contentFolder, IContent zip, String editionGuid){
        File unzippedFile = new File(contentFolder);
        if(unzippedFile.exists()){
            boolean containsManifest = false;
            try{
                // The manifest path is built by string concatenation, so contentFolder must end
                // with a separator for the file to sit inside it. An IOException leaves
                // containsManifest false, and processing goes ahead.
                containsManifest = FileUtils.directoryContains(unzippedFile, new File(contentFolder+"manifest.json"));
            }
            catch (IOException e){
                e.printStackTrace();
            }

            // When the folder holds manifest.json, nothing further happens here. No state is
            // written and no listener is told.
            if(!containsManifest){
                //Take the unzipped edition and process the pages
                ContentOptions options = new ContentOptions();
                // The same options object is reused for the articles request below after pageType
                // is set, so both requests see forceMove and downloaded.
                options.requestedPath = contentFolder;
                options.forceMove = true;
                options.downloaded = true;

                //Create a listener for the content manager
                IContentManager.IContentListener contentListener = new IContentManager.IContentListener<PageCollection>() {
                    @Override
                    public void deliverContent(final PageCollection editionWithPages) {

                        IContentManager.IContentListener articlesListener = new IContentManager.IContentListener<PageCollection>() {
                            @Override
                            public void deliverContent(PageCollection edition) {
                                // Articles are copied only when both results are ReaderEditions. A
                                // failed articles request still processes the pages.
                                if(editionWithPages instanceof  ReaderEdition && edition instanceof  ReaderEdition)
                                    ((ReaderEdition)editionWithPages).setArticles(((ReaderEdition) edition).getArticles());
                                processPagesArticles(contentFolder, zip, editionGuid, editionWithPages);
                            }

                            @Override
                            public void failed(ContentException exception) {
                                processPagesArticles(contentFolder, zip, editionGuid, editionWithPages);
                            }
                        };
                        options.pageType = "popup";
                        mReaderManager.getContentManager().getEdition(editionGuid, options, articlesListener);
                    }

                    @Override
                    public void failed(ContentException exception) {
                        // A failed edition load only tells the listeners. Unlike
                        // onDownloadFailure, it writes no FAILURE state and keeps the listeners
                        // attached.
                        notifyDownloadFailure(editionGuid, exception);
                    }
                };

                //Get page content to update the cached references
                mReaderManager.getContentManager().getEdition(editionGuid, options, contentListener);
            }
        }
        else{
            ReaderEdition edition = new ReaderEdition();
            edition.setId(editionGuid);
            onDownloadFailure(zip, edition, new ContentException(ContentException.Reason.ZIP_ERROR, TAG));
        }
    }

    /**
     * Registers every extracted file of the edition in the cache and counts the completions down
     * to SUCCESS. Each page adds three cache entries (PDF, JPG, PXML), but only the PDF entry's
     * listener counts down, and each article adds one counting entry, so the count starts at pages
     * plus articles. When both lists are null or empty, the count starts at zero, no listener
     * fires, and SUCCESS is not written from here.
     */
    public void processPagesArticles(String contentFolder, IContent zip, String editionGuid, PageCollection edition){
        try{
            //Create listeners for all page types
            ICacheManager.CacheDaoListener zipLookupListener = new ICacheManager.CacheDaoListener() {
                @Override
                public void success(CachedObject cachedObject) {
                    if(PSUtils.isDebug()) Log.d(TAG, "zip contains: " + cachedObject.getUrl());
                }

                @Override
                public void failure(String url) {
                    if(PSUtils.isDebug()){
                        if(PSUtils.isValidUrl(url))
                            url = "Entry for: " + url + " was not found in the zip";
                        Log.e(TAG, url);
                    }
                }
            };

            //Set the semaphore to the number of pages
            final AtomicInteger semaphoreCount = new AtomicInteger();

            final IContentManager contentManager = mReaderManager.getContentManager();

            List<BaseReaderPage> pages = edition.getPages();


            List<BaseReaderPage> articles = null;
            // Pages and articles are counted before any addToCache call. An early callback
            // therefore cannot bring the count to zero while entries are still being added.
            if(pages != null) semaphoreCount.addAndGet(pages.size());

            if(edition instanceof ReaderEdition) {
                PageGroups pageGroups = ((ReaderEdition)edition).getArticles();
                if (pageGroups != null) {
                    articles = pageGroups.getPageList();
                    //Set the semaphore to the number of pages
                    if(articles != null) semaphoreCount.addAndGet(articles.size());
                }

            }
            //Set our total in the case of fails during parsing
            final int totalSemaphoreCtn = semaphoreCount.get();
            //Update values in cached objects via download manager
            if(pages != null) {
                for (final BaseReaderPage page : pages) {
                    //Handler for PDF
                    ICacheManager.CacheDaoListener dbListener = new ICacheManager.CacheDaoListener() {
                        @Override
                        public void success(CachedObject cachedObject) {
                            try {
                                // On a hit the page is pointed at the file taken from the zip and
                                // saved through updatePage before the count goes down.
                                page.setFileName(cachedObject.getFilename());
                                page.setContentDir(cachedObject.getDirPath());
                                page.setKey(cachedObject.getKey());
                                page.setIsFromZip(true);
                                contentManager.updatePage(page, null);
                                onContentReceived(zip, edition, semaphoreCount, totalSemaphoreCtn);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void failure(String url) {
                            try {
                                // A missing entry still counts down, so one absent file does not
                                // stop the edition from reaching SUCCESS.
                                zipLookupListener.failure(url);
                                onContentReceived(zip, edition, semaphoreCount, totalSemaphoreCtn);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };

                    //The page cache key is the PDF, fall back to the PDF endpoint when the page has no url
                    String url = page.getUrl();
                    if (TextUtils.isEmpty(url)) {
                        url = mEndpointManager.getPdfEndpoint(page).toString();
                        // The fallback URL is stored on the page, so updatePage later saves the
                        // same URL that served as its cache key.
                        page.setUrl(url);
                    }

                    mCacheManager.addToCache(contentFolder, url, dbListener);

                    // The JPG and PXML entries are registered with the logging listener only, so
                    // their results never affect progress or completion.
                    String jpgUrl = mEndpointManager.getPageJpgEndpoint(page.getIosPid(), page.isEncrypted()).toString();
                    mCacheManager.addToCache(contentFolder, jpgUrl, zipLookupListener);

                    String pxmlUrl = mEndpointManager.getPXMLEndpoint(page).toString();
                    mCacheManager.addToCache(contentFolder, pxmlUrl, zipLookupListener);
                }
            }

            //Update values in cached objects via download manager
            if(articles != null) {
                for (final BaseReaderPage article : articles) {
                    //Handler for PDF
                    ICacheManager.CacheDaoListener dbListener = new ICacheManager.CacheDaoListener() {
                        @Override
                        public void success(CachedObject cachedObject) {
                            try {
                                article.setFileName(cachedObject.getFilename());
                                article.setContentDir(cachedObject.getDirPath());
                                article.setKey(cachedObject.getKey());
                                article.setIsFromZip(true);
                                contentManager.updatePage(article, null);
                                onContentReceived(zip, edition, semaphoreCount, totalSemaphoreCtn);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void failure(String url) {
                            try {
                                zipLookupListener.failure(url);

                                onContentReceived(zip, edition, semaphoreCount, totalSemaphoreCtn);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };

                    // Articles are looked up by their own URL, with no endpoint fallback.
                    mCacheManager.addToCache(contentFolder, article.getUrl(), dbListener);
                }
            }
        }
        catch (Exception e){
            // Any exception while registering fails the whole edition with ZIP_ERROR against a new
            // ReaderEdition that carries only the guid as its id.
            e.printStackTrace();
            try {
                ReaderEdition tmpEd = new ReaderEdition();
                tmpEd.setId(editionGuid);
                onDownloadFailure(zip, tmpEd, new ContentException(ContentException.Reason.ZIP_ERROR, TAG));
            }
            catch (Exception dwnldException){
                dwnldException.printStackTrace();
            }
        }
    }

    /**
     * Called once per counted cache lookup. The call that brings the count to exactly 0 sends 100
     * percent and writes SUCCESS, which the observer turns into onDownloadSuccess. Every other
     * call sends a percentage in the 75 to 100 band.
     */
    public void onContentReceived(IContent zip, PageCollection edition, AtomicInteger semaphoreCount, int totalSemaphoreCtn){
        try {
            int stillDownloading = semaphoreCount.decrementAndGet();
            String editionGuid = edition.getEditionGuid();

            if (stillDownloading == 0) {
                notifyDownloadProgressUpdate(editionGuid, edition.getZipUrl(), 100, PSDownloadState.SUCCESS);
                addEntry(editionGuid, PSDownloadState.SUCCESS);
            } else {
                //Processing covers 75 - 100 percent
                PSDownloadState state = getState(editionGuid);
                // Worked example: with 40 lookups and 30 still pending, 10 are done, giving 10/40
                // = 0.25. Times 100 is 25, divided by 4 is 6.25, and plus 75 is 81.25, which is
                // sent as 81.
                double ctn = totalSemaphoreCtn - stillDownloading;
                double ctnPercForPage = ctn / totalSemaphoreCtn;
                ctnPercForPage *= 100;
                ctnPercForPage /= 4;
                ctnPercForPage += 75;
                notifyDownloadProgressUpdate(editionGuid, edition.getZipUrl(), (int) ctnPercForPage, state);
            }

        }
        catch (Exception e){
            try{
                // An exception here fails the download and deletes the zip through
                // onDownloadFailure.
                onDownloadFailure(zip, edition, e);
            }
            catch (Exception dwnldException){
                dwnldException.printStackTrace();
            }
        }
    }

    /**
     * This method is executed when the manage successfully downloads a zip
     * @param iContent The zip/cached object for the edition
     * @param edition  The edition we just finished downloading
     */
    public void onDownloadSuccess(IContent iContent, PageCollection edition) {
        // Final step, reached from the SUCCESS branch either after processing or when get finds
        // the edition already downloaded. It deletes the zip and the edition's temp directory,
        // delivers the edition to every listener, and then detaches them, so they receive nothing
        // more for this guid. It writes no state, so the row stays SUCCESS.
        try{
            final String editionGuid = edition.getEditionGuid();

            Log.d(TAG, "onDownloadSuccess: "+edition.getDisplayName()+", "+edition.getUrl()+", "+editionGuid);

            // deleteEditionZip also resets the shared unzip counters.
            deleteEditionZip(iContent);

            //Clear the temporary directory for this edition
            String updatedPath = mPathManager.getTempDirFor(edition.getPublicationId(), editionGuid);
            mCacheManager.deleteCachedDir(updatedPath, null);

            //Yep, send the success call to the listener
            notifyDownloadSuccess(editionGuid, edition);

            //Detach the listeners for this edition
            removeDownloadListener(editionGuid);

            //We should notify system listeners that download finished
            Action downloadFinishedAction = new Action(Action.ActionName.DOWNLOAD_EDITION_FINISHED, TAG);
            downloadFinishedAction.addParam(Action.ActionParam.STATE, PSConfigItemState.ITEM_STATE.INACTIVE);
            downloadFinishedAction.addParam(Action.ActionParam.EDITION_GUID, editionGuid);
            mReaderManager.getActionManager().notify(downloadFinishedAction);
        }
        catch (Exception e){
            // A failure here writes FAILURE, so an edition that had reached SUCCESS loses that
            // state.
            onDownloadFailure(iContent, edition, e);
        }
    }

    /*************************************************************************************
     * Edition Remove Method
     *************************************************************************************/


    @Override
    public void remove(String editionGuid, final IContentManager.IContentListener<PageCollection> contentListener) {
        // Loads the edition, then its articles, and hands the combined edition to
        // remove(PageCollection). An articles failure still removes with the pages alone. An empty
        // guid fails with INVALID_EDITION, and other exceptions are only printed.
        try{
            if(!TextUtils.isEmpty(editionGuid)) {
                final IContentManager.IContentListener<PageCollection> editionListener = new IContentManager.IContentListener<PageCollection>() {
                    @Override
                    public void deliverContent(PageCollection edition) {
                        IContentManager.IContentListener<PageCollection> articlesListener = new IContentManager.IContentListener<PageCollection>() {
                            @Override
                            public void deliverContent(PageCollection articlesEdition) {
                                if (edition instanceof ReaderEdition && articlesEdition instanceof ReaderEdition)
                                    ((ReaderEdition) edition).setArticles(((ReaderEdition) articlesEdition).getArticles());
                                remove(edition, contentListener);
                            }

                            @Override
                            public void failed(ContentException exception) {
                                remove(edition, contentListener);
                            }
                        };

                        mReaderManager.getContentManager().getEditionArticlesOnly(edition, articlesListener);
                    }

                    @Override
                    public void failed(ContentException exception) {
                        if (contentListener != null) {
                            contentListener.failed(exception);
                        }
                    }
                };
                mReaderManager.getContentManager().getEdition(editionGuid, editionListener);
            }
            else if(contentListener != null){
                contentListener.failed(new ContentException(ContentException.Reason.INVALID_EDITION, TAG));
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void remove(PageCollection edition, final IContentManager.IContentListener<PageCollection> contentListener) {

        // Moves each page that is neither bookmarked nor downloaded, and each article that is not
        // bookmarked, to deletingToPath. It records the paths of kept items and counts each
        // finished step down, and the last step runs onEditionContentRemoved. A null edition or an
        // empty path does nothing and tells no listener. A null page list throws into the catch,
        // so the listener is never called.
        if (edition != null){
            try{
                // The destination is computed from the edition's current flags before anything is
                // changed.
                String deletingToPath = mPathManager.getUpdatedPathForContent(edition);
                if(!TextUtils.isEmpty(deletingToPath)) {
                    //Set the semaphore to the number of pages
                    final AtomicInteger semaphoreCount = new AtomicInteger();
                    final List<String> PathsStillNeeded = new ArrayList<>();

                    List<BaseReaderPage> pages = edition.getPages();

                    List<BaseReaderPage> articles = null;
                    // The count starts at pages plus articles. Every branch below reaches
                    // onEditionContentRemoved once per item, or three times for a kept page, so
                    // the final call sees zero. With no pages and no articles nothing counts down,
                    // and the listener is never called.
                    semaphoreCount.addAndGet(pages.size());

                    if(edition instanceof ReaderEdition) {
                        PageGroups pageGroups = ((ReaderEdition)edition).getArticles();
                        if (pageGroups != null) {
                            articles = pageGroups.getPageList();
                            //Set the semaphore to the number of pages
                            if(articles != null) semaphoreCount.addAndGet(articles.size());
                        }

                    }

                    //Handler for pages fullPath
                    ICacheManager.CacheDaoListener dbListener = new ICacheManager.CacheDaoListener() {
                        // A cached JPG or PXML found for a kept page has its full path added to
                        // the keep list. A miss only counts down.
                        @Override
                        public void success(CachedObject cachedObject) {
                            PathsStillNeeded.add(cachedObject.getFullPath());
                            onEditionContentRemoved(edition, deletingToPath, contentListener, PathsStillNeeded, semaphoreCount);
                        }

                        @Override
                        public void failure(String url) {
                            onEditionContentRemoved(edition, deletingToPath, contentListener, PathsStillNeeded, semaphoreCount);
                        }
                    };

                    //Listener for moving content out of the edition
                    IContentManager.IContentListener iContentListener = new IContentManager.IContentListener<IContent>() {
                        @Override
                        public void deliverContent(IContent iContent) {
                            onEditionContentRemoved(edition, deletingToPath, contentListener, PathsStillNeeded, semaphoreCount);
                        }

                        @Override
                        public void failed(ContentException e) {
                            onEditionContentRemoved(edition, deletingToPath, contentListener, PathsStillNeeded, semaphoreCount);
                        }
                    };

                    for (BaseReaderPage page : pages) {
                        if (!page.isBookmarked() && !page.isDownloaded()) {
                            mReaderManager.getContentManager().moveContent(page, deletingToPath, iContentListener);
                        } else {
                            // Kept pages are recorded, together with the cached JPG and PXML paths
                            // looked up below, so deleteCachedDir leaves those files in place.
                            // Each of the two lookups counts down once more, so the page counts three times.
                            semaphoreCount.addAndGet(2);
                            PathsStillNeeded.add(page.getFullPath());
                            onEditionContentRemoved(edition, deletingToPath, contentListener, PathsStillNeeded, semaphoreCount);

                            //Keep the JPG and PXML of this page out of the deletion
                            String cacheUrl = mEndpointManager.getPageJpgEndpoint(page.getIosPid(), page.isEncrypted()).toString();
                            mCacheManager.getCachedObject(cacheUrl, dbListener);
                            cacheUrl = mEndpointManager.getPXMLEndpoint(page).toString();
                            mCacheManager.getCachedObject(cacheUrl, dbListener);
                        }
                    }

                    //Handle articles now
                    if(articles != null) {
                        for (BaseReaderPage article : articles) {

                            // articles are no longer marked as downloaded
                            article.setIsDownloaded(false);
                            // Unlike pages, articles are kept only by a bookmark, since their
                            // downloaded flag was just cleared.
                            if (!article.isBookmarked()) {
                                mReaderManager.getContentManager().moveContent(article, deletingToPath, iContentListener);
                            }
                            else{
                                PathsStillNeeded.add(article.getFullPath());
                                onEditionContentRemoved(edition, deletingToPath, contentListener, PathsStillNeeded, semaphoreCount);
                            }
                        }
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Counts one removal step down. When the count drops below 1, it clears the edition's old
     * directory except the kept paths, moves the edition record, removes the new directory, and
     * writes DELETED. The observer then deletes the row and sends DELETED_EDITION.
     */
    private void onEditionContentRemoved(PageCollection edition, String destinationPath, IContentManager.IContentListener<PageCollection> contentListener, List<String> pathsStillNeeded, AtomicInteger semaphoreCount){
        try{
            int semaContent = semaphoreCount.decrementAndGet();
            Log.d(TAG, "onEditionContentRemoved: "+semaContent);

            if(semaContent < 1){
                // we are always set to not downloaded but we need to know if the original state was
                // downloaded. If it was we need to set it to downloaded so that getUpdated path
                // knows and not get a new path while trying to move to temp path.
                edition.setIsBookmarked(true);
                edition.setIsDownloaded(true);
                String fromPath = mPathManager.getCurrentPathForContent(edition);
                edition.setIsBookmarked(false);
                edition.setIsDownloaded(false);

                // The edition record is moved with both flags cleared. toPath is then read from
                // the path manager for the moved record.
                mReaderManager.getContentManager().moveContent(edition, destinationPath, null);
                String toPath = mPathManager.getCurrentPathForContent(edition);
                // The old directory is cleared except the kept page, article, JPG and PXML paths.
                // The directory at toPath is then removed entirely.
                mCacheManager.deleteCachedDir(fromPath, pathsStillNeeded, null);

                // delete the edition directory
                mCacheManager.deleteCachedDir(toPath, null);

                // mark the entry as deleted and alert the listeners
                addEntry(edition.getEditionGuid(), PSDownloadState.DELETED);

                if(contentListener != null) contentListener.deliverContent(edition);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /*************************************************************************************
     * Download State Change Methods
     *************************************************************************************/
    public void onExtractionFailure(IContent iContent, PageCollection edition, Exception e){
        // Wraps the unzip error with the ZIP_ERROR reason before the shared failure path.
        onDownloadFailure(iContent, edition, new ContentException(ContentException.Reason.ZIP_ERROR, TAG, e));
    }

    public void onDownloadFailure(IContent iContent, PageCollection edition, Exception e){
        // Wraps a general exception with the EXCEPTION reason before the shared failure path.
        onDownloadFailure(iContent, edition, new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
    }

    /**
     * Shared failure path. It writes FAILURE, tells and then drops every listener for the guid,
     * and sends a DOWNLOAD_EDITION_FAILED action. The zip is deleted after the try, so it is
     * removed even when a step above threw. Callers pass null when no zip is known.
     */
    public void onDownloadFailure(IContent content, PageCollection edition, ContentException exception){
        //Catches any edition failures
        try {
            String editionGuid = edition.getEditionGuid();
            //Set the state to failed
            addEntry(editionGuid, PSDownloadState.FAILURE);

            //Notify listeners
            notifyDownloadFailure(editionGuid, exception != null ? exception : new ContentException(ContentException.Reason.ZIP_ERROR, TAG));

            //Disconnect listeners
            removeDownloadListener(editionGuid);

            //Notify any meters that we have failed to download this edition
            Action downloadFailedAction = new Action(Action.ActionName.DOWNLOAD_EDITION_FAILED, TAG);
            downloadFailedAction.addParam(Action.ActionParam.STATE, PSConfigItemState.ITEM_STATE.DEFAULT);
            downloadFailedAction.addParam(Action.ActionParam.EDITION_GUID, editionGuid);
            mReaderManager.getActionManager().notify(downloadFailedAction);
        }
        catch (Exception e){
            e.printStackTrace();
        }

        if(content != null){
            deleteEditionZip(content);
        }
    }

    /*************************************************************************************
     * Download Status Indicator Methods
     *************************************************************************************/
    @Override
    public boolean isDownloaded(PageCollection edition) {
        // True only when the mirrored state is SUCCESS. An edition with no row, or any edition
        // before the first observer callback, reports false.
        return matchesState(getState(edition.getEditionGuid()),PSDownloadState.SUCCESS);
    }

    @Override
    public boolean isDownloadedOrDownloading(PageCollection edition) {
        return isDownloaded(edition) || isInProgress(edition);
    }

    @Override
    public boolean isDownloadedOrDownloadingOrQueued(PageCollection edition){
        return isDownloadedOrDownloading(edition) || isQueued(edition);
    }

    @Override
    public boolean isInProgress(PageCollection edition) {
        PSDownloadState state = getState(edition.getEditionGuid());
        // These five states cover the active steps. QUEUED, FAILURE, SUCCESS, CANCELLED, DELETED
        // and a missing row do not count as in progress.
        return matchesState(state, PSDownloadState.DOWNLOADING) || matchesState(state, PSDownloadState.DOWNLOADED) || matchesState(state, PSDownloadState.EXTRACTING) || matchesState(state, PSDownloadState.EXTRACTED) || matchesState(state,PSDownloadState.PROCESSING);
    }

    @Override
    public boolean isQueued(PageCollection edition){
        return matchesState(getState(edition.getEditionGuid()), PSDownloadState.QUEUED);
    }

    /*************************************************************************************
     * Download State Methods
     *************************************************************************************/
    public void addEntry(String editionGuid, PSDownloadState state) {
        // Keeps the options already stored for the guid. When there is no row, a fresh
        // ContentOptions is stored.
        addEntry(editionGuid, state, null, getOptions(editionGuid));
    }

    public void addEntry(String editionGuid, PSDownloadState state, String localUri) {
        addEntry(editionGuid, state, localUri, getOptions(editionGuid));
    }

    public void addEntry(String editionGuid, PSDownloadState state, ContentOptions options) {
        addEntry(editionGuid, state, null, options);
    }

    /**
     * Starts from entry.clone() of the mirrored row, or from a new entry when there is none. The
     * zip location is replaced with localUri, so every write made without one clears it. Only the
     * DOWNLOADED branch reads the location, and it runs right after the write that sets it.
     */
    public void addEntry(String editionGuid, PSDownloadState state, String localUri, ContentOptions options) {
        try{
            DownloadEntry entry = getEntry(editionGuid);
            if(entry == null){
                entry = new DownloadEntry();
            }
            else{
                entry = entry.clone();
            }

            entry.setZipLocation(localUri);
            entry.setEditionGuid(editionGuid);
            entry.setState(state);
            entry.setContentOptions(options);

            addEntry(entry);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    public void addEntry(DownloadEntry entry){
        if (entry != null){
            // The upsert runs on a background thread. The change reaches mDownloads and the state
            // handlers only through the database observer.
            PSThreadManager.getInstance().submit(() -> mEditionDatabase.editionDao().upsert(entry), true);
        }
    }

    public void removeEntry(String editionGuid, PSDownloadState state){
        DownloadEntry entry = new DownloadEntry();
        entry.setEditionGuid(editionGuid);
        entry.setState(state);
        removeEntry(entry);
    }

    /**
     * Drops the guid from the map at once and deletes the row on a background thread. A null map
     * skips both steps.
     */
    public void removeEntry(DownloadEntry entry){
        try {
            if (mDownloads != null && entry != null){
                mDownloads.remove(entry.getEditionGuid());
                PSThreadManager.getInstance().submit(() -> mEditionDatabase.editionDao().delete(entry), true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private DownloadEntry getEntry(String editionGuid){
        // Null when the map has not been created yet or when the guid is null.
        return mDownloads != null && editionGuid != null ? mDownloads.get(editionGuid) : null;
    }

    private ContentOptions getOptions(String editionGuid){
        try{
            DownloadEntry entry = getEntry(editionGuid);
            if(entry != null) {
                return entry.getContentOptions();
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }

        // A guid without a row gets a fresh ContentOptions rather than null, so callers can fill
        // its fields in.
        return new ContentOptions();
    }

    @Override
    public PSDownloadState getState(String editionGuid) {
        try{
            DownloadEntry entry = getEntry(editionGuid);
            if(entry != null){
                return entry.getState();
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }

        // Null means no row is mirrored for the guid. matchesState treats null as matching
        // nothing.
        return null;
    }

    @Override
    public ConcurrentHashMap<String, DownloadEntry> getDownloads(){
        // Returns the map the manager itself updates. It is null before the first observer
        // emission.
        return mDownloads;
    }

    /*************************************************************************************
     * Edition Download Success State Change Methods
     *************************************************************************************/
    private void notifyDownloadSuccess(String editionGuid, PageCollection edition){
        // Null entries, such as the placeholder added in the DOWNLOADING branch, are skipped.
        try {
            ArrayList<IContentManager.IContentProgressListener> progressListeners = getDownloadListeners(editionGuid);
            if (progressListeners != null && progressListeners.size() > 0) {
                for (IContentManager.IContentProgressListener iContentProgressListener : progressListeners) {
                    if(iContentProgressListener != null) iContentProgressListener.deliverContent(edition);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    private void notifyDownloadFailure(String editionGuid, ContentException exception){
        try {
            ArrayList<IContentManager.IContentProgressListener> progressListeners = getDownloadListeners(editionGuid);
            if (progressListeners != null && progressListeners.size() > 0) {
                for (IContentManager.IContentProgressListener iContentProgressListener : progressListeners) {
                    if(iContentProgressListener != null) iContentProgressListener.failed(exception);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /*************************************************************************************
     * Edition Download Progress Change Methods
     *************************************************************************************/
    private void notifyDownloadProgressUpdate(String editionGuid, String url, int progress, PSDownloadState state){
        // Progress goes only to the listeners of the given guid. Nothing is stored, so a listener
        // added later does not see earlier percentages.
        try{
            ArrayList<IContentManager.IContentProgressListener> progressListeners = getDownloadListeners(editionGuid);
            if(progressListeners != null && progressListeners.size() > 0) {
                for(IContentManager.IContentProgressListener iContentProgressListener : progressListeners) {
                    if(iContentProgressListener != null) iContentProgressListener.progressUpdate(url, progress, state);
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /*************************************************************************************
     * Edition Download State Change Methods
     *************************************************************************************/
    private void onDownloadStateChanged(PageCollection edition){
        // Runs the step that matches the edition's mirrored state. Each branch that starts a
        // download passes iContentProgressListener, which halves download progress, writes the
        // state changes reported by the content manager, and on delivery writes DOWNLOADED with
        // the zip location. Later branches find the zip in the cache by options.additionalUrl.
        // FAILURE, CANCELLED, DELETED and a guid with no row run nothing.
        try {
            final String editionGuid = edition.getEditionGuid();

            //Listener that moves the edition through its download states
            final IContentManager.IContentProgressListener iContentProgressListener = new IContentManager.IContentProgressListener() {
                @Override
                public void deliverContent(IContent iContent) {
                    try {
                        ContentOptions addOptions = getOptions(editionGuid);
                        // uniqueId and additionalUrl record the download id and the zip URL, so
                        // later states can delete the temporary zip and find the cached zip again.
                        // A non-null requestedPath is extended with the file name and becomes the
                        // copy target of the DOWNLOADED branch.
                        addOptions.uniqueId = iContent.getId();
                        addOptions.additionalUrl = iContent.getUrl();
                        if(addOptions.requestedPath != null){
                            addOptions.requestedPath += iContent.getFileName();
                        }
                        // The cast requires the delivered content to be a ByteContent. Any other
                        // type throws and ends in failed with EXCEPTION.
                        addEntry(editionGuid, PSDownloadState.DOWNLOADED, ((ByteContent)iContent).getZipLocation(), addOptions);
                    } catch (Exception e) {
                        failed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
                    }
                }

                @Override
                public void progressUpdate(String theEditionsUrl, int progInt, PSDownloadState state) {
                    try {

                        PSDownloadState oldState = getState(editionGuid);

                        // A reported state is persisted only when it differs from the mirrored
                        // one. Because the mirror lags the background write, the same state can be
                        // written more than once, and the observer ignores the repeats.
                        if (oldState != state) {
                            addEntry(edition.getEditionGuid(), state, getOptions(editionGuid));
                        }

                        // from 0 - 50 percent
                        progInt = progInt / 2;

                        // Example: 60 percent from the download becomes 30.
                        notifyDownloadProgressUpdate(editionGuid, theEditionsUrl, progInt, state);
                    } catch (Exception e) {
                        failed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
                    }
                }

                @Override
                public void failed(ContentException e) {
                    try {
                        // No zip is passed, so nothing is deleted on this path.
                        onDownloadFailure(null, edition, e);
                    } catch (Exception readerException) {
                        readerException.printStackTrace();
                    }
                }
            };

            //Prep for processing
            DownloadEntry entry = getEntry(edition.getEditionGuid());
            if(entry != null){

                PSDownloadState state = entry.getState();

                //Make sure we always read from the last edition saved
                final ContentOptions options = getOptions(editionGuid);

                //See if we have this by way of Download Manager
                DownloadStub downloadStub = mReaderManager.getDownloadsManager().queryBigDownloads(editionGuid);

                // DOWNLOADING is written by the progress listener above. With listeners present,
                // this branch only checks whether the system download already finished. With none,
                // as when no get has attached a listener for this guid, it restarts or reattaches
                // the download.
                if(matchesState(state, PSDownloadState.DOWNLOADING)){
                    //Without listeners nobody is hooked into this download
                    boolean noListeners = false;
                    ArrayList<IContentManager.IContentProgressListener> progressListeners = mDownloadListeners.get(edition.getEditionGuid());
                    if(progressListeners == null || progressListeners.isEmpty()){
                        noListeners = true;
                        // The null placeholder makes the list non-empty, so a later pass through
                        // this branch takes the listener-present path instead of starting the
                        // download again. The notify methods skip null entries.
                        addDownloadListener(editionGuid, null);
                    }

                    if(noListeners){
                        // With no system download known, the zip is fetched again from the start.
                        // A stub whose status is neither running nor handled here starts nothing.
                        if(downloadStub == null){
                            //Start this download over, the flag is still in our state but we have no hooks!
                            download(edition, options, iContentProgressListener);
                        }
                        else if(downloadStub.status == DownloadManager.STATUS_RUNNING){
                            //Start the download again so that it is hooked up to our listener
                            download(edition, getOptions(editionGuid), iContentProgressListener);
                            Log.d(TAG, "recovering download: "+edition.getDisplayName()+", "+edition.getUrl());
                        }
                    }
                    else{
                        // A completed system download is treated as delivered, and DOWNLOADED is
                        // written with the system download's local URI.
                        if(downloadStub != null && downloadStub.status == DownloadManager.STATUS_SUCCESSFUL){
                            //Start the same flow as download completion
                            addEntry(editionGuid, PSDownloadState.DOWNLOADED, downloadStub.localUri, options);
                        }
                    }
                }
                else if(matchesState(state, PSDownloadState.QUEUED)){
                    //We should download this
                    download(edition, options, iContentProgressListener);
                }
                else if(matchesState(state, PSDownloadState.DOWNLOADED)){
                    // Copies the zip from the stored content URI to requestedPath, replacing any
                    // existing file, then deletes the temporary download and writes EXTRACTING.
                    // When openInputStream returns null, no state is written.
                    ContentResolver contentResolver = mApplication.getContentResolver();
                    InputStream zip = contentResolver.openInputStream(Uri.parse(entry.getZipLocation()));
                    File destination = new File(options.requestedPath);
                    if(destination.exists()) FileUtils.deleteQuietly(destination);
                    if(zip != null){
                        //Move this file to its new home
                        FileUtils.copyInputStreamToFile(zip, destination);

                        // uniqueId must parse as a long. When it is null or not numeric, the
                        // temporary zip is kept, only an error is logged, and extraction still
                        // goes ahead.
                        try {
                            //Delete the ids used for download
                            mReaderManager.getContentManager().deleteTempZip(Long.parseLong(options.uniqueId), null);
                        } catch (NumberFormatException e){
                            Log.e(TAG, "download id was null when attempting to delete the temporary zip", e);
                        }

                        //Now that the file is here we need to update the state and call next step which will be extract
                        addEntry(editionGuid, PSDownloadState.EXTRACTING);

                    }
                }
                else if(matchesState(state, PSDownloadState.EXTRACTING)){
                    // A cache miss fails with ZIP_ERROR, and there is no zip to delete.
                    mCacheManager.getCachedObjectByUrl(options.additionalUrl, new ICacheManager.CacheDaoListener() {
                        @Override
                        public void success(CachedObject cachedObject) {
                            ByteContent toUnZip = new ByteContent(cachedObject);
                            extractZipFile(edition, toUnZip);
                        }

                        @Override
                        public void failure(String url) {
                            //We are not able to download with the saved id!
                            onExtractionFailure(null, edition, new ContentException(ContentException.Reason.ZIP_ERROR, TAG));
                        }
                    });
                }
                else if(matchesState(state, PSDownloadState.EXTRACTED)){

                    // EXTRACTED repeats the cache lookup to get the content directory for
                    // onExtractionSuccess.
                    mCacheManager.getCachedObjectByUrl(options.additionalUrl, new ICacheManager.CacheDaoListener() {
                        @Override
                        public void success(CachedObject cachedObject) {
                            ByteContent toUnZip = new ByteContent(cachedObject);
                            onExtractionSuccess(toUnZip.getContentDir(), toUnZip, edition);
                        }

                        @Override
                        public void failure(String url) {
                            //We are not able to download with the saved id!
                            onExtractionFailure(null, edition, new ContentException(ContentException.Reason.ZIP_ERROR, TAG));
                        }
                    });
                }
                else if(matchesState(state, PSDownloadState.PROCESSING)){
                    // PROCESSING registers the extracted files, and a cache miss fails with
                    // PARSE_FAILED.
                    mCacheManager.getCachedObjectByUrl(options.additionalUrl, new ICacheManager.CacheDaoListener() {
                        @Override
                        public void success(CachedObject cachedObject) {
                            final ByteContent processZip = new ByteContent(cachedObject);
                            processDownload(processZip.getContentDir(), processZip, edition.getEditionGuid());
                        }

                        @Override
                        public void failure(String url) {
                            onDownloadFailure(null, edition, new ContentException(ContentException.Reason.PARSE_FAILED, TAG));
                        }
                    });
                }
                else if (matchesState(state,PSDownloadState.SUCCESS)){
                    // SUCCESS delivers the edition, and a cache miss fails with CACHE_ERROR and
                    // writes FAILURE.
                    mCacheManager.getCachedObjectByUrl(options.additionalUrl, new ICacheManager.CacheDaoListener() {
                        @Override
                        public void success(CachedObject cachedObject) {
                            ByteContent processZip = new ByteContent(cachedObject);
                            onDownloadSuccess(processZip, edition);
                        }

                        @Override
                        public void failure(String url) {
                            onDownloadFailure(null, edition, new ContentException(ContentException.Reason.CACHE_ERROR, TAG));
                        }
                    });
                }
            }
        }
        catch (Exception e){
            // Any exception in this method, such as a failed stream copy, fails the download with
            // no zip to delete.
            try {
                onDownloadFailure(null, edition, e);
            } catch (Exception readerException) {
                readerException.printStackTrace();
            }
        }
    }

    /*************************************************************************************
     * Download Listener Methods
     *************************************************************************************/
    private void updateDownloadsMap(List<DownloadEntry> downloadEntries){

        // Compares each emitted row with the mirrored entry. DELETED and CANCELLED rows are
        // removed from the map and the database and then announced. Any other row whose state
        // differs from the mirror is stored and dispatched once its edition and articles have
        // loaded. A row with the same state as the mirror is not stored, even when its options
        // differ.
        if(downloadEntries != null){
            try {
                if (mDownloads == null) mDownloads = new ConcurrentHashMap<String, DownloadEntry>();
                for (DownloadEntry entry : downloadEntries) {
                    boolean stateChanged = false;

                    String editionGuid = entry.getEditionGuid();
                    PSDownloadState newState = entry.getState();
                    PSDownloadState oldState = null;

                    DownloadEntry old = mDownloads.get(editionGuid);

                    //Carry over the previous state and options
                    if (old != null) {
                        oldState = old.getState();
                        // A row saved without options inherits the mirrored ones.
                        if(entry.getContentOptions() == null) entry.setContentOptions(old.getContentOptions());
                    }

                    // These two states end tracking for the edition. The map entry and the row are
                    // removed, DELETED_EDITION is sent, and nothing is dispatched.
                    if(newState.equals(PSDownloadState.DELETED) || newState.equals(PSDownloadState.CANCELLED)){
                        removeEntry(entry);

                        //Alert anyone listening that we just deleted this edition
                        Action deleteEditionAction = new Action(Action.ActionName.DELETED_EDITION, TAG);
                        deleteEditionAction.addParam(Action.ActionParam.STATE, PSConfigItemState.ITEM_STATE.DEFAULT);
                        deleteEditionAction.addParam(Action.ActionParam.EDITION_GUID, editionGuid);
                        mReaderManager.getActionManager().notify(deleteEditionAction);
                    }
                    else{
                        // A guid that is new to the map has a null oldState, so its row always
                        // counts as a change.
                        if (oldState != newState){
                            stateChanged = true;
                        }
                    }

                    //Update the edition object and notify the observer that the state has changed
                    if (stateChanged) {
                        // Also set / update the downloads map.
                        mDownloads.put(editionGuid, entry);

                        //Load the edition and its articles, then handle the new state
                        IContentManager.IContentListener contentListener = new IContentManager.IContentListener<PageCollection>() {
                            @Override
                            public void deliverContent(PageCollection edition) {
                                IContentManager.IContentListener articlesListener = new IContentManager.IContentListener<PageCollection>() {
                                    @Override
                                    public void deliverContent(PageCollection articlesEdition) {
                                        if(edition instanceof ReaderEdition && articlesEdition instanceof ReaderEdition)
                                            ((ReaderEdition)edition).setArticles(((ReaderEdition) articlesEdition).getArticles());
                                        onDownloadStateChanged(edition);
                                    }

                                    @Override
                                    public void failed(ContentException exception) {
                                        onDownloadStateChanged(edition);
                                    }
                                };

                                // The articles are fetched separately and copied in. A failed
                                // articles fetch still dispatches with the pages alone.
                                mReaderManager.getContentManager().getEditionArticlesOnly(edition, articlesListener);
                            }

                            @Override
                            public void failed(ContentException exception) {


                                try{
                                    //Report the failure against a placeholder edition
                                    ReaderEdition e = new ReaderEdition();
                                    e.setId(editionGuid);
                                    onDownloadFailure(null, e, exception);
                                }
                                catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        };

                        // Dispatch waits for the edition to load, so the state handlers receive a
                        // loaded edition rather than the row.
                        mReaderManager.getContentManager().getEdition(editionGuid, contentListener);

                    }
                }
            }
            catch (Exception e){
                // The loop runs inside this try, so one failing row aborts the rest of the
                // emission.
                Log.e(TAG, "Something went wrong when updating the download entry map", e);
            }
        }
    }

    private ArrayList<IContentManager.IContentProgressListener> getDownloadListeners(String editionGuid){
        try {
            if (mDownloadListeners != null && !TextUtils.isEmpty(editionGuid))
                return mDownloadListeners.get(editionGuid);
        }
        catch (Exception e){
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public void addDownloadListener(String editionGuid, IContentManager.IContentProgressListener l) {
        try {
            if (mDownloadListeners != null && !TextUtils.isEmpty(editionGuid)) {

                ArrayList<IContentManager.IContentProgressListener> progressListeners = mDownloadListeners.get(editionGuid);
                if (progressListeners == null) {
                    progressListeners = new ArrayList<IContentManager.IContentProgressListener>();
                }
                // Duplicates are not filtered, so a listener added twice is told twice. A null
                // listener is stored as well.
                progressListeners.add(l);
                mDownloadListeners.put(editionGuid, progressListeners);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void removeDownloadListener(String editionGuid) {
        try {
            if (mDownloadListeners != null && !TextUtils.isEmpty(editionGuid)) {
                // The whole list for the guid is removed, including listeners added by other get
                // calls.
                mDownloadListeners.remove(editionGuid);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public void cancelDownload(String downloadId, String editionId) {
        // Both ids must be non-null, or nothing happens.
        if(downloadId != null && editionId!=null){
            try {
                //Build a cancelled entry for this edition
                DownloadEntry entry = getEntry(editionId);
                ContentOptions options = getOptions(editionId);
                if (entry == null) {
                    entry = new DownloadEntry();
                } else {
                    entry = entry.clone();
                }

                // The row keeps the stored options but loses its zip location.
                entry.setZipLocation(null);
                entry.setEditionGuid(editionId);
                entry.setState(PSDownloadState.CANCELLED);
                entry.setContentOptions(options);

                cancelDownload(downloadId, entry);
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }


    private void cancelDownload(String downloadId, DownloadEntry entry) {
        if (entry != null) {
            try {
                // The entry leaves the map at once, so getState and isInProgress stop reporting it.
                if (mDownloads != null) mDownloads.remove(entry.getEditionGuid());

                // The CANCELLED row is written and the system download cancelled together on a
                // background thread, in that order. The observer then deletes the row and sends
                // DELETED_EDITION.
                PSThreadManager.getInstance().submit(() -> {
                    try {
                        mEditionDatabase.editionDao().upsert(entry);

                        mReaderManager.getDownloadsManager().cancelDownload(downloadId, true);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public boolean matchesState(PSDownloadState state1, PSDownloadState state2){
        // False whenever either state is null, so a guid with no row never matches.
        return state2 != null && state1 != null && state2.equals(state1);
    }

    /*************************************************************************************
     * Edition Download State Enum
     *************************************************************************************/
    public enum PSDownloadState {
        /**
         * The usual order is QUEUED, then the states reported while downloading such as
         * DOWNLOADING, then DOWNLOADED, EXTRACTING, EXTRACTED, PROCESSING and SUCCESS. FAILURE can
         * follow any step, and the observer removes CANCELLED and DELETED rows.
         */
        SUCCESS, FAILURE, DOWNLOADING, DOWNLOADED, EXTRACTING, EXTRACTED, PROCESSING, QUEUED, CANCELLED, DELETED
    }
}
