// Stand-in for the PDFTron PDF SDK (a renderer, not served by any public registry): points at one
// page of a PDFDoc (1-based page number), as PDFDoc.getPageIterator and PDFDoc.pageRemove use it.
package com.pdftron.pdf;

public class PageIterator {

    final int mPageNumber;

    PageIterator(int pageNumber) {
        mPageNumber = pageNumber;
    }
}
