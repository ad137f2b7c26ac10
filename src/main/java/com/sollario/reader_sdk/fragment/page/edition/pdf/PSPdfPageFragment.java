/*
 * Decrypts the PDF with the reader manager's encryption manager, keyed by the content's parent id,
 * and shows pages one at a time, fitted by page or by width; other setup passes straight to the
 * parent.
 */
package com.sollario.reader_sdk.fragment.page.edition.pdf;

import android.os.Bundle;
import android.view.View;

import com.pdftron.pdf.PDFDoc;
import com.pdftron.pdf.PDFViewCtrl;

public class PSPdfPageFragment extends PdfPageFragment {

    private static final String TAG = "PSPdfPageFragment";

    public static PSPdfPageFragment newInstance(String contentId) {
        return withContentId(new PSPdfPageFragment(), contentId);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void setupPdf() {
        super.setupPdf();
    }

    @Override
    public void setupViews(View rootView) {
        super.setupViews(rootView);
    }

    @Override
    public boolean decrypt() {

        // The parent id of the content, not its own id, is passed as the publication key.
        return decryptPdfDoc(mPdfDoc, mContent.getParentId());
    }

    @Override
    public boolean decryptPdfDoc(PDFDoc doc, String pubId) {
        return mReaderManager.getEncryptionManager().decryptPdf(doc, pubId);
    }

    @Override
    public void updateOrientation() {
        // Does nothing until the view control exists, so an early call leaves the view mode
        // unchanged.
        if (mPdfViewCtrl != null) {

            if (!isFitToWidth()) {
                mPdfViewCtrl.setPageViewMode(PDFViewCtrl.PageViewMode.FIT_PAGE);

            } else {
                mPdfViewCtrl.setPageViewMode(PDFViewCtrl.PageViewMode.FIT_WIDTH);
            }
            // Single-page presentation applies in both fit modes.
            mPdfViewCtrl.setPagePresentationMode(PDFViewCtrl.PagePresentationMode.SINGLE);
        }
    }


}
