/*
 * Shows one edition page as a PDF in a PDFViewCtrl and lays tappable views for its media objects
 * over it. A document is built in the calling thread and handed to the view on the UI thread
 * through mUIHandler; setupPdf swaps documents and closes the one replaced, and onDestroy closes
 * whatever is left. onRenderingFinished is entered once after the document is shown and again
 * after every overlay load, and the fields mOverlayLoader, overlaySemaphore and mOverlaysLoaded
 * decide which step each call takes. Touches on the view, printing and sharing become reader
 * actions or go to the system print manager and the reader's sharing manager.
 */
package com.sollario.reader_sdk.fragment.page.edition.pdf;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.pdftron.pdf.PDFDoc;
import com.pdftron.pdf.PDFViewCtrl;
import com.pdftron.pdf.Page;
import com.pdftron.sdf.SDFDoc;
import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.object.content.BaseContent;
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
import com.sollario.reader_sdk.fragment.page.PageFragment;
import com.sollario.reader_sdk.fragment.reader.PSReader;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A page of an edition shown as a PDF. The page group arrives through PageFragment.loadContent, its
 * bytes open as a PDFDoc (decrypted when the page is encrypted) that goes into the PDFViewCtrl with
 * the modes updateOrientation sets. Once shown, the page's media objects go to the overlay loader;
 * when every page's overlays are out, saveGeneratedPdf runs for each page.
 */
public abstract class PdfPageFragment extends PageFragment {

    /**
     * Log tag, and the source name on every Action and ContentException this fragment sends.
     */
    private static final String TAG = "PS_" + PdfPageFragment.class.getSimpleName();

    /**
     * Replaced by each loadPdf call; closed in onDestroy together with any other document the view
     * still holds.
     */
    protected PDFDoc mPdfDoc;
    protected PDFViewCtrl mPdfViewCtrl;
    protected FrameLayout mOverlayContainer;
    /**
     * Pages whose overlays are still to be launched.
     */
    protected int overlaySemaphore;
    /**
     * Pages whose generated PDF is still to be saved.
     */
    protected int savePdfSemaphore;
    /**
     * Set by overlaysLoaded and reset by loadOverlays; it stops onRenderingFinished from running
     * the save step more than once for one overlay load.
     */
    protected boolean mOverlaysLoaded;
    /**
     * Null until the first onRenderingFinished, and that null check is what makes the first call
     * load overlays instead of saving.
     */
    protected OverlayLoader mOverlayLoader;
    /**
     * Ids of the contents whose overlays this fragment has shown and saved.
     */
    private final Set<String> mWrittenOverlays = Collections.synchronizedSet(new HashSet<>());

    /**
     * Stores the content id under arg_contentId with page type "normal", the same value
     * getPageType returns.
     */
    protected static <F extends PdfPageFragment> F withContentId(F fragment, String contentId) {
        Bundle args = new Bundle();
        args.putString("arg_contentId", contentId);
        args.putString("arg_page_type", "normal");
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getLayout() {
        return R.layout.ps_pdf_page_fragment;
    }

    @Override
    public String getPageType() {
        return "normal";
    }

    /**
     * The page's edition guid; before the page is loaded, the edition the reader expects.
     */
    @Override
    public String getUniqueId() {
        // mContent is null before loading and a group may have no page; in either case the
        // checker's current id is used, or null when there is no checker.
        if (mContent != null && mContent.getPage() != null) {
            return mContent.getPage().getEditionGuid();
        }
        return mUniqueIdChecker != null ? mUniqueIdChecker.getCurrentUniqueId() : null;
    }

    @Override
    public String getContentEndpoint(BaseContent content) {
        // Reader pages are fetched from the PDF endpoint built for the page; any other content
        // falls back to its own URL.
        if (content instanceof BaseReaderPage) {
            return mReaderManager.getEndpointManager().getPdfEndpoint((BaseReaderPage) content).toString();
        }
        return content.getUrl();
    }

    @Override
    public void setupViews(View rootView) {
        super.setupViews(rootView);
        mPdfViewCtrl = rootView.findViewById(R.id.pdfViewCtrl);
        mOverlayContainer = rootView.findViewById(R.id.overlay_container);
        // Because PageGestures.onTouch returns true for every event, the control's own
        // onTouchEvent is not called for touches.
        if (mPdfViewCtrl != null) {
            mPdfViewCtrl.setOnTouchListener(new PageGestures());
        }
    }

    @Override
    public void onDestroy() {
        // If a new document was opened but not yet put in the view, the view still holds the older
        // one; each is closed, and the identity check keeps one shared document from being closed
        // twice.
        PDFDoc shown = mPdfViewCtrl != null ? mPdfViewCtrl.getDoc() : null;
        if (shown != null && shown != mPdfDoc) {
            shown.close();
        }
        if (mPdfDoc != null) {
            mPdfDoc.close();
        }
        super.onDestroy();
    }

    @Override
    public void loadContent() {
        // Both outcomes end in this fragment: a delivered group goes to loadPdf, a failure to
        // onPageLoadFailed.
        loadContent(new IContentManager.IContentListener<PageGroup>() {
            @Override
            public void deliverContent(PageGroup content) {
                loadPdf(content);
            }

            @Override
            public void failed(ContentException e) {
                onPageLoadFailed(e);
            }
        });
    }

    /**
     * Opens the page's bytes (its loaded content, else its cached file) and shows them; an encrypted
     * page that decrypt() cannot open fails with DECRYPTION_FAILED.
     */
    public void loadPdf(PageGroup pageGroup) {
        try {
            BaseReaderPage page = pageGroup.getPage();
            SimpleContent<?> content = page.getPageContent();
            // In-memory bytes come only from a ByteContent; any other content, or a ByteContent
            // without bytes, reads the page's file from the disk cache, from a zip when isFromZip
            // is true.
            byte[] data = content instanceof ByteContent ? ((ByteContent) content).getContent() : null;
            if (data == null) {
                data = mReaderManager.getCacheManager().getCachedBytesFromDisk(page.getFullPath(), page.isFromZip());
            }
            // Assigned before decrypt() runs and not cleared when decryption fails, so onDestroy
            // still closes it.
            mPdfDoc = new PDFDoc(data);
            // Unencrypted groups skip decrypt(); a false result reports DECRYPTION_FAILED and the
            // document is never put in the view.
            if (pageGroup.isEncrypted() && !decrypt()) {
                onPageLoadFailed(new ContentException(ContentException.Reason.DECRYPTION_FAILED, TAG));
            } else {
                loadPdf(mPdfDoc);
            }
        } catch (Exception e) {
            // Any exception here, for example from a group with no page, is reported as a page
            // load failure.
            onPageLoadFailed(e);
        }
    }

    /**
     * Shows the document on the UI thread, then reports the page loaded and rendered.
     */
    public void loadPdf(final PDFDoc doc) {
        // The view is only touched on the UI thread; by the time the post runs the fragment may no
        // longer be usable or may have no control, and then nothing is shown or reported.
        mUIHandler.post(() -> {
            try {
                if (usable() && mPdfViewCtrl != null) {
                    mPdfDoc = doc;
                    setupPdf();
                    hideErrorCard();
                    onPageContentLoaded(mContent);
                    onReaderLoaded();
                    // Runs last, so the document is already in mPdfDoc and in the view when the
                    // overlays are read from it.
                    onRenderingFinished();
                }
            } catch (Exception e) {
                onPageLoadFailed(e);
            }
        });
    }

    @Override
    public void loadPageContent(File finalTempFile) {
        loadPageContent(finalTempFile.getAbsolutePath());
    }

    /**
     * Opens a PDF from a file path; unlike loadPdf(PageGroup) there is no decryption step.
     */
    public void loadPageContent(String path) {
        try {
            loadPdf(new PDFDoc(path));
        } catch (Exception e) {
            onPageLoadFailed(e);
        }
    }

    /**
     * Puts mPdfDoc in the view (closing the document it replaces) and applies the view modes.
     */
    public void setupPdf() {
        // Does nothing before setupViews has found the control.
        if (mPdfViewCtrl != null) {
            PDFDoc shown = mPdfViewCtrl.getDoc();
            // The identity check keeps a reload of the same document from closing the one about to
            // be shown.
            if (shown != null && shown != mPdfDoc) {
                shown.close();
            }
            mPdfViewCtrl.setDoc(mPdfDoc);
            // Runs after setDoc so the view modes apply to the new document.
            updateOrientation();
        }
    }

    public boolean decryptPdfDoc(PDFDoc doc, String guid) {
        // The reader's encryption manager does the work for the given guid; the boolean reports
        // whether it succeeded.
        return mReaderManager.getEncryptionManager().decryptPdf(doc, guid);
    }

    /**
     * The reader's fit-to-width setting; false outside a reader.
     */
    public boolean isFitToWidth() {
        // getParentFragment is null for a fragment placed directly in an activity, which the
        // instanceof check turns into false.
        Fragment parent = getParentFragment();
        return parent instanceof PSReader && ((PSReader<?>) parent).isFitToWidth();
    }

    /**
     * After the first rendering the overlays load; once every page's overlays are launched, each
     * page's generated PDF is saved.
     */
    protected void onRenderingFinished() {
        try {
            // The first call only starts overlay loading; each OverlayLoader.load calls back here,
            // so the save step happens on a later call.
            if (mOverlayLoader == null) {
                loadOverlays();
            } else if (!mOverlaysLoaded && overlaySemaphore <= 0) {
                overlaysLoaded();
                // Example: with a page count of 2, savePdfSemaphore becomes 2 and saveGeneratedPdf
                // runs for ids 1 and 2, each taking it down by one to 0.
                int pageCount = mContent.getPageCount();
                savePdfSemaphore = pageCount;
                for (int pageId = 1; pageId <= pageCount; pageId++) {
                    saveGeneratedPdf(mContent, pageId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The page's media objects: those it holds, else the ones parsed from its PXML feed. A page
     * without a feed gets no overlays.
     */
    public void loadOverlays() {
        try {
            // Needs a loaded group, an open document and a ReaderPage; otherwise nothing changes,
            // including mOverlayLoader.
            if (mContent != null && mPdfDoc != null && mContent.getPage() instanceof ReaderPage) {
                final ReaderPage page = (ReaderPage) mContent.getPage();
                createOverlayLoader();
                // One page's overlays are awaited, under page id 1; organiseOverlayLaunch counts
                // it down whichever way the media objects arrive.
                overlaySemaphore = 1;
                mOverlaysLoaded = false;
                // Media objects already on the page skip the download; an empty list still
                // launches and adds no views.
                if (page.getMediaObjects() != null) {
                    organiseOverlayLaunch(1, page.getMediaObjects());
                } else {
                    downloadIndividualOverlay(new IContentManager.IContentListListener<List<MediaObject>>() {
                        @Override
                        public void deliverContent(List<MediaObject> data) {
                            organiseOverlayLaunch(1, data != null ? data : new ArrayList<>());
                        }

                        @Override
                        public void failed(ContentException e) {
                            Log.w(TAG, "No overlays for page " + page.getId() + ": " + e.getReason());
                            // A failed download still launches an empty list, so the semaphore
                            // reaches zero and the save step is not held up.
                            organiseOverlayLaunch(1, new ArrayList<>());
                        }
                    }, page);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the page's PXML feed and parses its media objects onto the page.
     */
    protected void downloadIndividualOverlay(final IContentManager.IContentListListener<List<MediaObject>> listener, final ReaderPage page) {
        try {
            ContentOptions options = new ContentOptions();
            options.requestedPath = mReaderManager.getPathManager().getTempDirFor(page.getEditionGuid());
            String pxmlUrl = mReaderManager.getEndpointManager().getPXMLEndpoint(page).toString();
            mReaderManager.getContentManager().getFeed(pxmlUrl, options, new IContentManager.IContentListener<Feed>() {
                @Override
                public void deliverContent(Feed feed) {
                    try {
                        String feedContent = feed != null ? feed.getContent() : null;
                        // A missing feed or empty content is reported as MISSING_CACHE.
                        if (TextUtils.isEmpty(feedContent)) {
                            listener.failed(new ContentException(ContentException.Reason.MISSING_CACHE, TAG));
                            return;
                        }
                        // Content starting with "<" is read as XML by PXML_Parser; anything else
                        // goes to ReaderPageOverlayParser.
                        BasicParser parser = feedContent.startsWith("<") ? new PXML_Parser(page.getEditionGuid(), null, null, null) : new ReaderPageOverlayParser();
                        Object parsed = mReaderManager.getParserManager().parse(parser, feedContent, null);
                        // Only a List result counts; any other result is PARSE_FAILED. The list is
                        // stored on the page, so a later loadOverlays finds it and skips the
                        // download.
                        if (parsed instanceof List) {
                            page.setMediaObjects((List<MediaObject>) parsed);
                            listener.deliverContent(page.getMediaObjects());
                        } else {
                            listener.failed(new ContentException(ContentException.Reason.PARSE_FAILED, TAG));
                        }
                    } catch (Exception e) {
                        listener.failed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
                    }
                }

                @Override
                public void failed(ContentException e) {
                    listener.failed(e);
                }
            });
        } catch (Exception e) {
            listener.failed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    /**
     * A new overlay loader; the overlays shown so far are cleared.
     */
    protected void createOverlayLoader() {
        // The old loader is kept so its layout listener can be removed on the UI thread;
        // mOverlayLoader is replaced at once so organiseOverlayLaunch uses the new loader even
        // before this post runs.
        final OverlayLoader previous = mOverlayLoader;
        final OverlayLoader loader = new OverlayLoader();
        mOverlayLoader = loader;
        mUIHandler.post(() -> {
            if (mOverlayContainer != null) {
                // Posted to the same handler before the new loader's load is posted, so it clears
                // old views without removing the new ones.
                mOverlayContainer.removeAllViews();
                mOverlayContainer.removeOnLayoutChangeListener(previous);
                mOverlayContainer.addOnLayoutChangeListener(loader);
            }
        });
    }

    protected void organiseOverlayLaunch(int pageId, List<MediaObject> overlays) {
        try {
            // Decremented before load so that load's callback into onRenderingFinished already
            // sees zero.
            overlaySemaphore--;
            // The group's display name, used in each overlay view's content description.
            mOverlayLoader.titleList.put(pageId, mContent.getDisplayName());
            mOverlayLoader.load(pageId, overlays);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void overlaysLoaded() {
        mOverlaysLoaded = true;
    }

    /**
     * The overlays are views over the page, so a single page has nothing to write into its file:
     * it is only marked as done.
     */
    protected void saveGeneratedPdf(IContent content, int pageId) {
        // Runs once per page id with the same content, so the set gains that content's id once
        // while savePdfSemaphore falls from the page count to 0.
        writeHasWrittenOverlays(content);
        savePdfSemaphore--;
    }

    protected boolean hasWrittenOverlays(IContent content) {
        // Null content counts as not written.
        return content != null && mWrittenOverlays.contains(content.getId());
    }

    protected void writeHasWrittenOverlays(IContent content) {
        if (content != null) {
            mWrittenOverlays.add(content.getId());
        }
    }

    /**
     * Prints the shown document through the print manager.
     */
    @Override
    public void printPage(SimpleContent<?> content) {
        try {
            if (usable() && mPdfDoc != null) {
                // The document is saved to a temp file in the activity's cache so the print
                // adapter can stream it; REMOVE_UNUSED drops unreferenced objects from the saved
                // copy.
                final File file = File.createTempFile("print", ".pdf", getActivity().getCacheDir());
                mPdfDoc.save(file.getAbsolutePath(), SDFDoc.SaveMode.REMOVE_UNUSED, null);
                // Read once, when printing starts, and reported on every layout.
                final int pageCount = mPdfDoc.getPageCount();
                String jobName = getString(R.string.app_name) + " Document";
                PrintManager printManager = (PrintManager) getActivity().getSystemService(Context.PRINT_SERVICE);
                printManager.print(jobName, new PrintDocumentAdapter() {
                    @Override
                    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal,
                                         LayoutResultCallback callback, Bundle extras) {
                        // The file does not depend on print attributes, so each uncancelled layout
                        // finishes with the same info and reports it as changed.
                        if (cancellationSignal.isCanceled()) {
                            callback.onLayoutCancelled();
                            return;
                        }
                        callback.onLayoutFinished(new PrintDocumentInfo.Builder(file.getName())
                                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                                .setPageCount(pageCount)
                                .build(), true);
                    }

                    @Override
                    public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal,
                                        WriteResultCallback callback) {
                        // The whole file is copied whatever page ranges are asked for, and
                        // ALL_PAGES is reported back.
                        try (InputStream in = new FileInputStream(file); OutputStream out = new FileOutputStream(destination.getFileDescriptor())) {
                            IOUtils.copy(in, out);
                            callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                        } catch (IOException e) {
                            callback.onWriteFailed(e.getMessage());
                        }
                    }

                    @Override
                    public void onFinish() {
                        // The temp file lasts until the print job ends.
                        file.delete();
                    }
                }, null);
            }
        } catch (Exception e) {
            onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e), false);
        }
    }

    /**
     * Shares the link of the group's (left) page.
     */
    @Override
    public void sharePage(PageGroup content) {
        try {
            BaseReaderPage page = content.getPage();
            if (usable() && page != null) {
                // The link is built from the page's edition guid and page number.
                String link = mReaderManager.getEndpointManager().getShareLink(page.getEditionGuid(), page.getPageNum()).toString();
                mReaderManager.getSharingManager().share(getActivity(), page.getDisplayName(), page.getDisplayName(), link);
            }
        } catch (Exception e) {
            onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e), false);
        }
    }

    /**
     * Shows a page's media objects as tappable views over the page. Each sits at its rectangle (page
     * coordinates in points, origin top left) scaled as the view fits the page: page 1 is a single
     * page or the left page of a spread, page 2 the right one. A tap sends OPEN_MEDIA_OBJ, which the
     * reader opens through the media loader. Every load reports a rendering pass when done.
     */
    public class OverlayLoader implements View.OnLayoutChangeListener {

        /**
         * Display names by page id, filled by organiseOverlayLaunch before each load.
         */
        public final SparseArray<String> titleList = new SparseArray<>();
        /**
         * Every overlay this loader has added; all are repositioned together on each layout.
         */
        private final List<Overlay> mOverlays = new ArrayList<>();

        public void load(final int pageId, final List<MediaObject> overlays) {
            mUIHandler.post(() -> {
                try {
                    // A load whose fragment is gone, or whose container, document or list is
                    // missing, adds nothing but still calls onRenderingFinished.
                    if (usable() && mOverlayContainer != null && mPdfDoc != null && overlays != null) {
                        // PDFDoc pages are numbered from 1, so page id 1 is the document's first
                        // page.
                        Page page = mPdfDoc.getPage(pageId);
                        for (final MediaObject media : overlays) {
                            View view = new View(getContext());
                            view.setBackgroundResource(R.drawable.ps_overlay_background);
                            view.setContentDescription(titleList.get(pageId) + ": " + media.getMediaType());
                            view.setOnClickListener(v -> onOverlayClicked(media));
                            mOverlayContainer.addView(view);
                            // The page size in points is stored with each overlay and drives every
                            // later layout.
                            mOverlays.add(new Overlay(view, media, pageId, page.getPageWidth(), page.getPageHeight()));
                        }
                        // Laid out at once with the container's current size; the layout listener
                        // repeats this whenever that size changes.
                        layoutOverlays();
                    }
                    // Called whether or not views were added, so the semaphore check in
                    // onRenderingFinished gets its turn.
                    onRenderingFinished();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }

        private void onOverlayClicked(MediaObject media) {
            Action action = new Action(Action.ActionName.OPEN_MEDIA_OBJ, TAG);
            action.addParam(Action.ActionParam.MEDIA_OBJECT, media);
            mReaderManager.getActionManager().notify(action);
        }

        /**
         * Example: a 1000×800 container showing a spread of 500×700-point pages, not fit-to-width,
         * gives slotWidth 500, scale min(500/500, 800/700) = 1, left page at 0, right page at 500,
         * top (800−700)/2 = 50; a 50×20 object at (100, 200) on page 2 gets margins 600 and 250
         * and size 50×20.
         */
        private void layoutOverlays() {
            int width = mOverlayContainer.getWidth();
            int height = mOverlayContainer.getHeight();
            boolean spread = mContent != null && mContent.isDualPage();
            boolean fitWidth = mPdfViewCtrl != null && mPdfViewCtrl.getPageViewMode() == PDFViewCtrl.PageViewMode.FIT_WIDTH;
            double slotWidth = spread ? width / 2.0 : width;
            for (Overlay overlay : mOverlays) {
                // Fit-to-width scales by width alone and pins the page to the top; otherwise the
                // page fits both dimensions and is centred vertically.
                double scale = fitWidth ? slotWidth / overlay.pageWidth
                        : Math.min(slotWidth / overlay.pageWidth, height / overlay.pageHeight);
                // In a spread the left page ends at the middle and the right page starts there, so
                // any spare width stays at the outer edges.
                double pageLeft = !spread ? (width - overlay.pageWidth * scale) / 2
                        : overlay.pageId == 1 ? slotWidth - overlay.pageWidth * scale : slotWidth;
                double pageTop = fitWidth ? 0 : (height - overlay.pageHeight * scale) / 2;
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        (int) Math.max(1, overlay.media.width * scale), (int) Math.max(1, overlay.media.height * scale));
                params.leftMargin = (int) (pageLeft + overlay.media.x * scale);
                params.topMargin = (int) (pageTop + overlay.media.y * scale);
                overlay.view.setLayoutParams(params);
            }
        }

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Only a size change triggers a relayout; it is posted so the new params are applied
            // after the current layout pass rather than during it.
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                v.post(this::layoutOverlays);
            }
        }
    }

    /**
     * Touches on the page: a single tap sends PDF_TAPPED; a pinch that zooms the page in sends
     * PDF_PINCH_TO_ZOOM with VISIBILITY View.GONE when it ends, and one that brings it back to its
     * fitted size sends it with View.VISIBLE.
     */
    private class PageGestures extends GestureDetector.SimpleOnGestureListener
            implements View.OnTouchListener, ScaleGestureDetector.OnScaleGestureListener {
        private final GestureDetector mTaps = new GestureDetector(getContext(), this);
        private final ScaleGestureDetector mPinches = new ScaleGestureDetector(getContext(), this);
        private float mZoom = 1f;
        private boolean mZoomed;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The pinch detector sees each event before the tap detector; returning true claims
            // the whole gesture.
            mPinches.onTouchEvent(event);
            mTaps.onTouchEvent(event);
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            mReaderManager.getActionManager().notify(new Action(Action.ActionName.PDF_TAPPED, TAG));
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The zoom is tracked here only, as the product of scale factors kept at least 1:
            // factors 1.5 then 0.5 give 1.5 and then max(1, 0.75) = 1, which counts as back to the
            // fitted size.
            mZoom = Math.max(1f, mZoom * detector.getScaleFactor());
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // An action goes out only when the zoomed state flips, so pinches that stay zoomed in
            // send nothing.
            if (mZoomed != mZoom > 1f) {
                mZoomed = mZoom > 1f;
                Action action = new Action(Action.ActionName.PDF_PINCH_TO_ZOOM, TAG);
                action.addParam(Action.ActionParam.VISIBILITY, mZoomed ? View.GONE : View.VISIBLE);
                mReaderManager.getActionManager().notify(action);
            }
        }
    }

    /**
     * One placed view, the media object it opens, its page id and that page's size in points.
     */
    private static class Overlay {
        final View view;
        final MediaObject media;
        final int pageId;
        final double pageWidth, pageHeight;

        Overlay(View view, MediaObject media, int pageId, double pageWidth, double pageHeight) {
            this.view = view;
            this.media = media;
            this.pageId = pageId;
            this.pageWidth = pageWidth;
            this.pageHeight = pageHeight;
        }
    }
}
