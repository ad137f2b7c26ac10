// Stand-in for the PDFTron PDF SDK (a renderer, not served by any public registry): a page of a
// PDFDoc (or one made by PDFDoc.pageCreate), backed by an Apache PDFBox page.
package com.pdftron.pdf;

import org.apache.pdfbox.pdmodel.PDPage;

public class Page {

    final PDPage mPage;

    Page(PDPage page) {
        mPage = page;
    }

    /**
     * Width of the visible page area (its crop box), in PDF points.
     */
    public double getPageWidth() {
        return mPage.getCropBox().getWidth();
    }

    public double getPageHeight() {
        return mPage.getCropBox().getHeight();
    }
}
