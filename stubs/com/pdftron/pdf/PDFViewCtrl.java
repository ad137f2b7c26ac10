// Stand-in for the PDFTron PDF SDK (com.pdftron.pdf.PDFViewCtrl): the SDK is a commercial renderer
// that no public registry serves. This plain View renders nothing: it holds the document it is given
// and the page view mode set on it.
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

    public PDFViewCtrl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDoc(PDFDoc doc) {
        mDoc = doc;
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

    /*
     * Nothing is drawn, so the presentation mode, the zoom and the document lock (there is no
     * rendering thread to hold off) have no effect.
     */
    public void setPagePresentationMode(PagePresentationMode mode) {
    }

    public boolean setZoom(double zoom) {
        return true;
    }

    public void docLock(boolean cancelThreads) throws PDFNetException {
    }

    public void docUnlock() {
    }
}
