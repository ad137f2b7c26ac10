/*
 * Shows two pages side by side as one double-page spread. A group id is split into two page ids
 * and the pages are read from the database. Each page's content is fetched, and the two
 * single-page PDFs are merged into one spread file that is loaded into the viewer in facing mode.
 * Overlays load one side at a time, with overlaySemaphore counting the sides still pending. Once
 * overlays are written, each side is copied back into its own page file, and savePdfSemaphore is
 * counted down until the spread itself is saved and reloaded on the UI thread.
 */
package com.sollario.reader_sdk.fragment.page.edition.pdf;

import android.text.TextUtils;
import android.util.Log;

import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.downloads2.cache.CachedObject;
import com.sollario.reader_sdk.component.downloads2.cache.ICacheManager;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ByteContent;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.Feed;
import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.component.object.content.MediaObject;
import com.sollario.reader_sdk.component.object.content.PageGroup;
import com.sollario.reader_sdk.component.object.content.ReaderPage;
import com.sollario.reader_sdk.component.object.content.SimpleContent;
import com.sollario.reader_sdk.component.parser.BasicParser;
import com.sollario.reader_sdk.component.parser.content.PXML_Parser;
import com.sollario.reader_sdk.component.parser.content.ReaderPageOverlayParser;
import com.sollario.reader_sdk.component.threading.PSThreadManager;
import com.pdftron.common.PDFNetException;
import com.pdftron.pdf.PDFDoc;
import com.pdftron.pdf.PDFViewCtrl;
import com.pdftron.sdf.SDFDoc;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Spread variant of the PDF page fragment. Page id 1 always means the left page and 2 the right
 * page, both in the overlay loader and in the spread document.
 */
public class PSPdfDPSPageFragment extends PdfPageFragment
{
    private final static String TAG = "PSPdfDPSPageFragment";
    /**
     * The merged spread file built in makeDoublePage.
     */
    protected String mDPSFilePath;

    /**
     * Builds a fresh fragment and attaches the content id through withContentId, so the id
     * survives without a custom constructor.
     */
    public static PSPdfDPSPageFragment newInstance(String contentId)
    {
        return withContentId(new PSPdfDPSPageFragment(), contentId);
    }

    /**
     * Prefers the id of the loaded page group once mContent is set, and falls back to the
     * superclass value before content has arrived.
     */
    @Override
    public String getContentId()
    {
        if (mContent != null) return mContent.getId();
        return super.getContentId();
    }

    /**
     * Decrypts the current document with the edition guid of the group's page as the key source.
     */
    @Override
    public boolean decrypt()
    {
        return decryptPdfDoc(mPdfDoc, mContent.getPage().getEditionGuid());
    }

    /**
     * Delegates to the encryption manager. makeDoublePage treats a false result as a failed
     * decryption and abandons the spread.
     */
    @Override
    public boolean decryptPdfDoc(PDFDoc doc, String guid)
    {
        return mReaderManager.getEncryptionManager().decryptPdf(doc, guid);
    }

    /**
     * Rendering completion also drives overlay sequencing. loadOverlays sets the counter to 2, and
     * launching the left overlay drops it to 1, so the next completion goes to the right side.
     * Launching the right overlay drops it to 0, so the completion after that reaches the
     * superclass.
     */
    @Override
    protected void onRenderingFinished()
    {
        //While overlays are still pending, load the right overlay instead of finishing
        try
        {
            if (overlaySemaphore > 0) handleRightOverlay();
            else super.onRenderingFinished();
        }
        catch(Exception ex) { ex.printStackTrace(); }
    }

    /**
     * Needs both the page group and the spread document; if either is null, nothing is loaded and
     * no failure is reported.
     */
    @Override
    public void loadOverlays()
    {
        try
        {
            if (mContent != null && mPdfDoc != null)
            {
                // When the whole spread is already flagged as written, the overlays are baked into
                // the saved file, so the loader is skipped entirely.
                if (hasWrittenOverlays(mContent)) overlaysLoaded();
                else
                {
                    // The loader must exist before the left side starts, because
                    // organiseOverlayLaunch writes into mOverlayLoader. The counter is reset to 2,
                    // one count for each side.
                    createOverlayLoader();
                    overlaySemaphore = 2;
                    mOverlaysLoaded = false;
                    handleLeftOverlay();
                }
            }
        }
        catch(Exception ex) { ex.printStackTrace(); }
    }

    /**
     * Starts overlay loading for the left page (id 1). A left page whose overlays are already
     * written is still launched with an empty list, so the counter drops and the right side can
     * follow. Only a left page that is a ReaderPage is handled here.
     */
    protected void handleLeftOverlay()
    {
        try
        {
            if (hasWrittenOverlays(mContent.getLeft())) organiseOverlayLaunch(1, new ArrayList<>());
            else
            {
                if (mContent.hasLeft() && mContent.getLeft() instanceof ReaderPage)
                {
                    final ReaderPage page = (ReaderPage) mContent.getLeft();
                    List<MediaObject> objects = page.getMediaObjects();
                    // Built before the branch below but only used when the media objects must be
                    // downloaded. Delivered null data is ignored.
                    final IContentManager.IContentListListener<List<MediaObject>> mediaListener = new IContentManager.IContentListListener<List<MediaObject>>()
                    {
                        @Override
                        public void deliverContent(List<MediaObject> data)
                        {
                            if (data != null) organiseOverlayLaunch(1, data);
                        }

                        @Override
                        public void failed(ContentException exception)
                        {
                            // Reported with the non-fatal flag (false), so the spread stays usable
                            // without left overlays.
                            onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, exception), false);
                            // A failed left download never reaches organiseOverlayLaunch, so no
                            // rendering pass would start the right side. The left count is taken
                            // off and the right side started directly here instead.
                            overlaySemaphore--;
                            handleRightOverlay();
                        }
                    };

                    // Media objects already held by the page are launched at once; a null list
                    // means they were never fetched, so the PXML feed is downloaded.
                    if (objects != null) organiseOverlayLaunch(1, objects);
                    else downloadIndividualOverlay(mediaListener, page);
                }
            }
        }
        catch(Exception ex) { ex.printStackTrace(); }
    }

    /**
     * Mirror of the left handler for page id 2. On failure it only reports the error, because the
     * right page is the last side and nothing further has to be started.
     */
    protected void handleRightOverlay()
    {
        try
        {
            if (hasWrittenOverlays(mContent.getRight())) organiseOverlayLaunch(2, new ArrayList<>());
            else
            {
                if (mContent.hasRight() && mContent.getRight() instanceof ReaderPage)
                {
                    final ReaderPage page = (ReaderPage) mContent.getRight();
                    List<MediaObject> objects = page.getMediaObjects();
                    // Null data from the download is ignored rather than launched.
                    final IContentManager.IContentListListener<List<MediaObject>> mediaListener = new IContentManager.IContentListListener<List<MediaObject>>()
                    {
                        @Override
                        public void deliverContent(List<MediaObject> data)
                        {
                            if (data != null) organiseOverlayLaunch(2, data);
                        }

                        @Override
                        public void failed(ContentException exception)
                        {
                            onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, exception), false);
                        }
                    };

                    if (objects != null) organiseOverlayLaunch(2, objects);
                    else downloadIndividualOverlay(mediaListener, page);
                }
            }
        }
        catch(Exception ex) { ex.printStackTrace(); }
    }

    /**
     * Fetches a page's overlay description into the edition's temp directory and parses it into
     * media objects. The parser is chosen by the first character: content starting with "<" goes
     * to PXML_Parser, anything else to ReaderPageOverlayParser. Outcomes reach the listener as
     * delivered media, PARSE_FAILED for a non-list result, MISSING_CACHE for an empty feed or an
     * unusable fragment, and EXCEPTION for a throw. A blank endpoint URL makes the method return
     * without calling the listener.
     */
    protected void downloadIndividualOverlay(final IContentManager.IContentListListener<List<MediaObject>> overlayDownloadListener, final ReaderPage page)
    {
        try
        {
            String pxmlUrl = mReaderManager.getEndpointManager().getPXMLEndpoint(page).toString();
            if (!TextUtils.isEmpty(pxmlUrl))
            {
                ContentOptions options = new ContentOptions();
                options.requestedPath = mReaderManager.getPathManager().getTempDirFor(page.getEditionGuid());

                mReaderManager.getContentManager().getFeed(pxmlUrl, options, new IContentManager.IContentListener<Feed>()
                {
                    @Override
                    public void deliverContent(Feed feed)
                    {
                        try
                        {
                            // usable() is checked because the callback can arrive after the
                            // fragment is gone; that case is reported as MISSING_CACHE like an
                            // empty feed.
                            if (usable() && feed != null && !TextUtils.isEmpty(feed.getContent()))
                            {
                                String feedContent = feed.getContent();
                                if (!TextUtils.isEmpty(feedContent))
                                {
                                    BasicParser parser;
                                    if(feedContent.startsWith("<")) parser = new PXML_Parser(page.getEditionGuid(), null, null, null);
                                    else parser = new ReaderPageOverlayParser();

                                    // The parser result is untyped; only a List is accepted and it
                                    // is cast unchecked to media objects.
                                    Object obj = mReaderManager.getParserManager().parse(parser, feed.getContent(), null);
                                    if (obj != null && obj instanceof List)
                                    {
                                        // The parsed objects are stored on the page first, so a
                                        // later handleLeftOverlay or handleRightOverlay finds them
                                        // and skips the download.
                                        page.setMediaObjects((List<MediaObject>) obj);
                                        if (overlayDownloadListener != null) overlayDownloadListener.deliverContent(page.getMediaObjects());
                                        return;
                                    }
                                    else if (overlayDownloadListener != null) overlayDownloadListener.failed(new ContentException(ContentException.Reason.PARSE_FAILED,TAG));
                                }
                            }
                            else if (overlayDownloadListener != null) overlayDownloadListener.failed(new ContentException(ContentException.Reason.MISSING_CACHE,TAG));
                        }
                        catch(Exception ey)
                        {
                            if (overlayDownloadListener != null) overlayDownloadListener.failed(new ContentException(ContentException.Reason.EXCEPTION,TAG, ey));
                        }
                    }

                    @Override
                    public void failed(ContentException exception)
                    {
                        // Transport failures are passed through unchanged, keeping the content
                        // manager's original reason.
                        if (overlayDownloadListener != null) overlayDownloadListener.failed(exception);
                    }
                });
            }
        }
        catch(Exception ex) { ex.printStackTrace(); }
    }

    /**
     * Counts one side as launched and hands its overlays to the loader under the side's page id.
     */
    @Override
    protected void organiseOverlayLaunch(final int pageId, final List<MediaObject> overlays)
    {
        try
        {
            // The decrement comes before the load so that the rendering pass this load may cause
            // sees only the sides still pending. Example: the left launch takes 2 to 1, so
            // onRenderingFinished goes on to the right side.
            overlaySemaphore--;
            // Both sides get the spread's display name as their title.
            mOverlayLoader.titleList.put(pageId, mContent.getDisplayName());
            mOverlayLoader.load(pageId, overlays);
        }
        catch(Exception ex) { ex.printStackTrace(); }
    }

    /**
     * Resolves a group id into a left/right PageGroup. Requests are limited to page type "normal".
     * A group that does not resolve to at least two pages is reported as INVALID_PAGES.
     */
    @Override
    public void getPage(final String groupId, final IContentManager.IContentListener<PageGroup> pageListener)
    {
        try
        {
            // Pattern.quote is needed because "{", "|" and "}" are regex metacharacters. For
            // example, "a{|}b" splits into ["a", "b"], while an id without the separator gives one
            // unit and fails below.
            final List<String> units = new ArrayList<>(Arrays.asList(groupId.split(Pattern.quote("{|}"))));
            if (units.size() > 1)
            {
                ContentOptions options = new ContentOptions();
                options.pageType = "normal";

                mReaderManager.getContentManager().getPageListFromDb(units, options, new IContentManager.IContentListListener<List<? extends BaseReaderPage>>()
                {
                    @Override
                    public void deliverContent(List<? extends BaseReaderPage> baseReaderPages)
                    {
                        try
                        {
                            if (baseReaderPages != null && baseReaderPages.size() > 0)
                            {
                                // The first returned page becomes the left side and the second the
                                // right; any further pages are ignored. The result relies on the
                                // database returning rows in the order of the ids.
                                final PageGroup pageBundle = new PageGroup(baseReaderPages.get(0));
                                if (baseReaderPages.size() > 1)
                                {
                                    pageBundle.setRight(baseReaderPages.get(1));
                                    if (pageListener != null) pageListener.deliverContent(pageBundle);
                                }
                                else if (pageListener != null) pageListener.failed(new ContentException(ContentException.Reason.INVALID_PAGES,TAG));
                            }
                            else if (pageListener != null) pageListener.failed(new ContentException(ContentException.Reason.INVALID_PAGES,TAG));
                        }
                        catch(Exception ey) { onPageLoadFailed(ey); }
                    }

                    @Override
                    public void failed(ContentException exception)
                    {
                        if (pageListener != null) pageListener.failed(exception);
                    }
                });
            }
            else if (pageListener != null) pageListener.failed(new ContentException(ContentException.Reason.INVALID_PAGES,TAG));
        }
        catch(Exception ex) { onPageLoadFailed(ex); }
    }

    /**
     * Requests both pages' content in parallel and merges each result into mContent. The caller's
     * listener is told only when mContent reports it holds content after a merge. A failure from
     * either side is forwarded, so the caller can receive up to two failure calls.
     */
    @Override
    public void getPageContent(final PageGroup pageGroup, final IContentManager.IContentListener<SimpleContent<?>> pageContentListener)
    {
        try
        {
            final IContentManager.IContentListener<SimpleContent<?>> leftListener = new IContentManager.IContentListener<SimpleContent<?>>()
            {
                @Override
                public void deliverContent(SimpleContent<?> data)
                {
                    // addContent returning true means the side gained new content, so that page
                    // row is written back to the database. The left listener always persists
                    // mContent.getLeft().
                    if (mContent.addContent(data))
                    {
                        //Update
                        mReaderManager.getContentManager().insertPage(mContent.getLeft(), null);
                    }

                    // This check runs on every arrival, so it decides whether the first or only a
                    // later arrival notifies the caller.
                    if (mContent.hasContent())
                    {
                        if (pageContentListener != null) pageContentListener.deliverContent(data);
                    }
                }

                @Override
                public void failed(ContentException exception)
                {
                    if (pageContentListener != null) pageContentListener.failed(exception);
                }
            };

            final IContentManager.IContentListener<SimpleContent<?>> rightListener = new IContentManager.IContentListener<SimpleContent<?>>()
            {
                @Override
                public void deliverContent(SimpleContent<?> data)
                {
                    // Same merge as the left side, but it persists mContent.getRight().
                    if (mContent.addContent(data))
                    {
                        //Update
                        mReaderManager.getContentManager().insertPage(mContent.getRight(), null);
                    }

                    if (mContent.hasContent())
                    {
                        if (pageContentListener != null) pageContentListener.deliverContent(data);
                    }
                }

                @Override
                public void failed(ContentException exception)
                {
                    if (pageContentListener != null) pageContentListener.failed(exception);
                }
            };

            //Only load when both pages are present
            if (pageGroup.hasBoth())
            {
                // The two requests are issued back to back, and their callbacks may arrive in
                // either order.
                mReaderManager.getContentManager().getPageContent(pageGroup.getLeft(), leftListener);
                mReaderManager.getContentManager().getPageContent(pageGroup.getRight(), rightListener);
            }
            else if (pageContentListener != null) pageContentListener.failed(new ContentException(ContentException.Reason.INVALID_PAGES, TAG));
        }
        catch(Exception ex) { onPageLoadFailed(ex); }
    }

    /**
     * Replaces the usual single-page load with the merged spread. A null result, including one
     * after a decryption failure already reported inside makeDoublePage, is reported again here as
     * INVALID_PAGES.
     */
    @Override
    public void loadPdf(PageGroup pageBundle)
    {
        try
        {
            PDFDoc doubleDoc = makeDoublePage(pageBundle);
            if (doubleDoc != null)
            {
                // mPdfDoc is set before the single-document overload runs, so decrypt,
                // saveIndividualDPSPage and checkDPSSaveSituation all act on the spread.
                mPdfDoc = doubleDoc;
                loadPdf(mPdfDoc);
            }
            else onPageLoadFailed(new ContentException(ContentException.Reason.INVALID_PAGES, TAG));
        }
        catch(Exception ex) { onPageLoadFailed(ex); }
    }

    /**
     * Overrides the orientation handling so the spread always shows both pages together in facing
     * mode, fitted to the view, whatever the device orientation.
     */
    @Override
    public void updateOrientation()
    {
        //When on DPS force page view mode to fit page
        try
        {
            if (mPdfViewCtrl != null)
            {
                mPdfViewCtrl.setPageViewMode(PDFViewCtrl.PageViewMode.FIT_PAGE);
                mPdfViewCtrl.setPagePresentationMode(PDFViewCtrl.PagePresentationMode.FACING);
                mPdfViewCtrl.setZoom(0);
            }
        }
        catch(Exception ex) { onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG , ex), false); }
    }

    /**
     * Persists one side's written overlays. The cache entry for the page URL is read and re-added,
     * then the spread page is copied back into the page's own file, and finally the spread save
     * counter is decremented. Only "normal" PDF pages are processed; other pages return without
     * counting down savePdfSemaphore. A side already written goes straight to the counter.
     */
    @Override
    protected void saveGeneratedPdf(IContent content, int pageId)
    {
        try
        {
            // pageId is 1-based but PageGroup.getPage is 0-based: id 1 maps to getPage(0) (left)
            // and id 2 to getPage(1) (right).
            if (content instanceof PageGroup) content = ((PageGroup) content).getPage(pageId - 1);
            // A page that is not a ReaderPage throws ClassCastException here, which is caught
            // below and reported as EXCEPTION.
            final ReaderPage page = (ReaderPage) content;

            //We only overlay PageTypeNormal && PdfContentType
            if (page != null && "normal".equals(page.getPageType()) && "pdf".equals(page.getContentType()))
            {
                if (!hasWrittenOverlays(page))
                {
                    mReaderManager.getCacheManager().getCachedObjectByUrl(page.getUrl(), new ICacheManager.CacheDaoListener()
                    {
                        @Override
                        public void success(CachedObject cachedObject)
                        {
                            try
                            {
                                // Each asynchronous step re-checks usable(), because the viewer
                                // and document may be released while the cache works.
                                if (usable())
                                {
                                    Log.d(TAG, "getCachedPage: " + page.getDisplayName());
                                    ICacheManager.CacheDaoListener addCacheListener = new ICacheManager.CacheDaoListener()
                                    {
                                        @Override
                                        public void success(CachedObject savedCache)
                                        {
                                            Log.d(TAG, "savedGeneratedPdf: " + page.getDisplayName());
                                            try
                                            {
                                                if (usable())
                                                {
                                                    //If not already written, copy this page from the doubled document into its own file - the doubled document is saved in checkDPSSaveSituation()
                                                    if (!hasWrittenOverlays(page) && saveIndividualDPSPage(page, pageId))
                                                    {
                                                        writeHasWrittenOverlays(page);
                                                    }
                                                    // Runs whether or not the page file was rewritten,
                                                    // so every handled side counts toward the spread
                                                    // save.
                                                    checkDPSSaveSituation();
                                                }
                                            }
                                            catch(Exception exey) { exey.printStackTrace(); }
                                        }

                                        @Override
                                        public void failure(String message)
                                        {
                                            onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG), false);
                                        }
                                    };
                                    mReaderManager.getCacheManager().addToCache(cachedObject, page.getUrl(), addCacheListener);
                                }
                            }
                            catch(Exception exy) { exy.printStackTrace(); }
                        }

                        @Override
                        public void failure(String message)
                        {
                            onPageLoadFailed(new ContentException(ContentException.Reason.CACHE_ERROR, TAG), false);
                        }
                    });
                }
                else checkDPSSaveSituation();
            }
        }
        catch(Exception ex) { onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, ex), false); }
    }

    /**
     * True once the page file is rewritten; false when it is missing or the rewrite failed.
     */
    protected boolean saveIndividualDPSPage(final BaseReaderPage page, final int pageId)
    {
        boolean locked = false;
        try
        {
            if (usable())
            {
                File file = new File(page.getFullPath());
                if (file.exists())
                {
                    mPdfViewCtrl.docLock(true);
                    locked = true;

                    PDFDoc singlePageDoc = new PDFDoc(file.getAbsolutePath());
                    singlePageDoc.pageRemove(singlePageDoc.getPageIterator(1));
                    singlePageDoc.insertPages(0, mPdfDoc, pageId, pageId, PDFDoc.InsertBookmarkMode.NONE, null);

                    singlePageDoc.save(page.getFullPath(), SDFDoc.SaveMode.INCREMENTAL, null);
                    singlePageDoc.close();
                    return true;
                }
            }
        }
        catch(Exception ex) { ex.printStackTrace(); }
        finally
        {
            // Unlocks only if the lock was taken and the fragment still has its viewer, so an
            // exception before docLock does not unlock.
            if (locked && usable()) mPdfViewCtrl.docUnlock();
        }
        return false;
    }

    /**
     * Counts down one pending save. Only the call that reaches exactly zero saves the spread
     * incrementally to mDPSFilePath, flags the group as written and reloads the saved file. Any
     * call after that drives the counter below zero, so it never saves again.
     */
    protected void checkDPSSaveSituation()
    {
        try
        {
            savePdfSemaphore--;
           if (savePdfSemaphore == 0)
           {
               boolean locked = false;
               try
               {
                   // The write lock keeps the viewer from rendering the document while it is being
                   // saved.
                   mPdfViewCtrl.docLock(true);
                   locked = true;

                   mPdfDoc.save(mDPSFilePath, SDFDoc.SaveMode.INCREMENTAL, null);
                   //Mark the overlays as written, once saved
                   writeHasWrittenOverlays(mContent);
               }
               catch(Exception ex)
               {
                   onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, ex), false);
               }
               finally
               {
                   if (locked) mPdfViewCtrl.docUnlock();
               }

               //Run on UI thread
               PSThreadManager.getInstance().submitOnUiThread(() ->
               {
                   try
                   {
                       loadPageContent(mDPSFilePath);
                   }
                   catch(Exception ex) { ex.printStackTrace(); }
               });
           }
        }
        catch(Exception ex) { ex.printStackTrace(); }
    }

    /**
     * Builds or reopens the spread for a page group. Each side prefers its in-memory ByteContent
     * and falls back to the cached bytes on disk when that content is absent or does not parse.
     * Returns null on any exception or failed decryption.
     */
    public PDFDoc makeDoublePage(PageGroup page)
    {
        PDFDoc outputDoc = null;
        try
        {
            PDFDoc leftDoc = null;
            PDFDoc rightDoc = null;

            if (page.hasLeft())
            {
                SimpleContent<?> leftContent = page.getLeft().getPageContent();
                if (leftContent instanceof ByteContent)
                {
                    try
                    {
                        leftDoc = new PDFDoc(((ByteContent) leftContent).getContent());
                    }
                    catch(PDFNetException e) { leftDoc = null; }
                }

                if (leftDoc == null)
                {
                    ICacheManager cacheManager = mReaderManager.getCacheManager();
                    byte[] leftBytes =  cacheManager.getCachedBytesFromDisk(page.getLeft().getFullPath(), page.getLeft().isFromZip());
                    leftDoc = new PDFDoc(leftBytes);
                }
            }

            if (page.hasRight())
            {
                SimpleContent<?> rightContent = page.getRight().getPageContent();
                if (rightContent instanceof ByteContent)
                {
                    try
                    {
                        rightDoc = new PDFDoc(((ByteContent) rightContent).getContent());
                    }
                    catch(PDFNetException e) { rightDoc = null; }
                }

                if (rightDoc == null)
                {
                    ICacheManager cacheManager = mReaderManager.getCacheManager();
                    byte[] rightBytes =  cacheManager.getCachedBytesFromDisk(page.getRight().getFullPath(), page.getRight().isFromZip());
                    rightDoc = new PDFDoc(rightBytes);
                }
            }

            // The spread path is derived from both file names in the left page's directory.
            // Example: directory "/x/", names "p1" and "p2" give "/x/p1_p2". The path is stored
            // before decryption, so it is set even when the load fails. The path and decryption
            // steps call getLeft and getRight directly, so a group missing a side ends in the
            // catch with null.
            String filePath = page.getLeft().getContentDir() + page.getLeft().getFileName() + "_" + page.getRight().getFileName();
            File DPSFile = new File(filePath);
            mDPSFilePath = filePath;

            //Decrypt PDFs
            boolean leftDecrypted = true;
            boolean rightDecrypted = true;

            // Each side is decrypted with its own edition guid; an unencrypted side counts as
            // decrypted.
            if (page.getLeft().isEncrypted()) leftDecrypted = decryptPdfDoc(leftDoc, page.getLeft().getEditionGuid());
            if (page.getRight().isEncrypted()) rightDecrypted = decryptPdfDoc(rightDoc, page.getRight().getEditionGuid());

            if (leftDecrypted && rightDecrypted)
            {
                // An existing spread file from an earlier session is reused. Its security handler
                // is initialised before use, and the freshly opened sources are closed because
                // they are not needed.
                if (DPSFile.exists())
                {
                    outputDoc = new PDFDoc(DPSFile.getAbsolutePath());
                    outputDoc.initSecurityHandler();
                    leftDoc.close();
                    rightDoc.close();
                }
                else outputDoc = makeDoublePage(leftDoc, rightDoc, DPSFile.getAbsolutePath());
            }
            else
            {
                onPageLoadFailed(new ContentException(ContentException.Reason.DECRYPTION_FAILED, TAG));
                leftDoc.close();
                rightDoc.close();
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return null;
        }
        return outputDoc;
    }

    /**
     * Copies every left page first and then appends every right page, saving with REMOVE_UNUSED to
     * outputPath. Both source documents are closed right after copying, so callers must not use
     * them afterwards. The returned document stays open for the viewer. Returns null when the PDF
     * library throws.
     */
    public PDFDoc makeDoublePage(PDFDoc leftDoc, PDFDoc rightDoc, String outputPath)
    {
        try
        {
            PDFDoc outputDoc = new PDFDoc();

            // Inserting at position 1 into the empty document puts the left pages at the start of
            // the spread, so the left page becomes page 1.
            outputDoc.insertPages(1, leftDoc, 1, leftDoc.getPageCount(), PDFDoc.InsertBookmarkMode.NONE, null);
            leftDoc.close();

            //Append the right pages after the last page
            outputDoc.insertPages(outputDoc.getPageCount() + 1, rightDoc, 1, rightDoc.getPageCount(), PDFDoc.InsertBookmarkMode.NONE, null);
            rightDoc.close();

            outputDoc.save(outputPath, SDFDoc.SaveMode.REMOVE_UNUSED, null);
            return outputDoc;
        }
        catch(PDFNetException e) { e.printStackTrace(); }

        return null;
    }

    /**
     * Builds a spread from two file paths. A path whose file does not exist is replaced by a new
     * document with one blank page, so the spread always has a left and a right side before it is
     * merged by the document overload.
     */
    public PDFDoc makeDoublePage(String localPath1, String localPath2, String outputPath)
    {
        try
        {
            PDFDoc leftDoc = null;
            if (new File(localPath1).exists()) leftDoc = new PDFDoc(localPath1);
            else
            {
                leftDoc = new PDFDoc();
                // The security handler is initialised on the blank document before a page is
                // created and appended.
                leftDoc.initSecurityHandler();
                leftDoc.pagePushBack(leftDoc.pageCreate());
            }

            PDFDoc rightDoc = null;
            if (new File(localPath2).exists()) rightDoc = new PDFDoc(localPath2);
            else
            {
                rightDoc = new PDFDoc();
                rightDoc.initSecurityHandler();
                rightDoc.pagePushBack(rightDoc.pageCreate());
            }

            return makeDoublePage(leftDoc, rightDoc, outputPath);
        }
        catch(PDFNetException e) { e.printStackTrace(); }

        return null;
    }
}
