// Stand-in for the PDFTron PDF SDK (com.pdftron.pdf.PDFViewCtrl): the SDK is a commercial renderer
// that no public registry serves. This plain View renders nothing: it holds the document it is given
// and the view modes, zoom and lock count set on it.
package com.pdftron.pdf;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.pdftron.common.PDFNetException;

public class PDFViewCtrl extends View {

    public enum PageViewMode {
        FIT_PAGE,
        FIT_WIDTH
    }

    public enum PagePresentationMode {
        SINGLE,
        FACING
    }

    private PDFDoc mDoc;
    private PageViewMode mPageViewMode = PageViewMode.FIT_PAGE;
    private PagePresentationMode mPagePresentationMode = PagePresentationMode.SINGLE;
    private double mZoom;
    private int mLockCount;

    public PDFViewCtrl(Context context) {
        super(context);
    }

    public PDFViewCtrl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDoc(PDFDoc doc) {
        mDoc = doc;
        invalidate();
    }

    public PDFDoc getDoc() {
        return mDoc;
    }

    public void setPageViewMode(PageViewMode mode) {
        mPageViewMode = mode;
    }

    public PageViewMode getPageViewMode() {
        return mPageViewMode;
    }

    public void setPagePresentationMode(PagePresentationMode mode) {
        mPagePresentationMode = mode;
    }

    public PagePresentationMode getPagePresentationMode() {
        return mPagePresentationMode;
    }

    /**
     * 0 asks for the zoom that fits the page view mode.
     */
    public boolean setZoom(double zoom) {
        mZoom = zoom;
        return true;
    }

    /**
     * The stand-in has no rendering thread to hold off, so the lock is only counted.
     */
    public synchronized void docLock(boolean cancelThreads) throws PDFNetException {
        mLockCount++;
    }

    public synchronized void docUnlock() {
        if (mLockCount > 0) {
            mLockCount--;
        }
    }
}
