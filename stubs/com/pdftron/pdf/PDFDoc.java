// Stand-in for the PDFTron PDF SDK (com.pdftron.pdf.PDFDoc): the SDK is a commercial renderer that no
// public registry serves. The document work (open from bytes or a path, page count, insert, create
// and remove pages, save to a path) is handed to Apache PDFBox. Documents are read into memory, so a
// document may be saved over the file it was opened from.
package com.pdftron.pdf;

import com.pdftron.common.PDFNetException;
import com.pdftron.common.ProgressMonitor;
import com.pdftron.sdf.SDFDoc;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class PDFDoc {

    public enum InsertBookmarkMode {
        NONE
    }

    /**
     * Null while the document is locked: it needs a password that opening did not have.
     */
    private PDDocument mDoc;
    /**
     * Private copies of the documents pages were inserted from. Inserted pages keep reading their
     * resources from them, so they stay open until this document closes.
     */
    private final List<PDDocument> mSources = new ArrayList<>();

    public PDFDoc() throws PDFNetException {
        mDoc = new PDDocument();
    }

    public PDFDoc(String path) throws PDFNetException {
        this(readFile(path));
    }

    public PDFDoc(byte[] data) throws PDFNetException {
        if (data == null) {
            throw new PDFNetException("No document data");
        }
        try {
            mDoc = PDDocument.load(data);
        } catch (InvalidPasswordException e) {
            // Locked: mDoc stays null.
        } catch (IOException e) {
            throw new PDFNetException(e);
        }
    }

    private static byte[] readFile(String path) throws PDFNetException {
        try {
            return Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            throw new PDFNetException(e);
        }
    }

    private PDDocument doc() throws PDFNetException {
        if (mDoc == null) {
            throw new PDFNetException("The document is locked or closed");
        }
        return mDoc;
    }

    /**
     * Opens the security of a readable document (one with no password, or only an owner password),
     * so it saves without encryption. False while the document is locked.
     */
    public boolean initSecurityHandler() {
        if (mDoc == null) {
            return false;
        }
        if (mDoc.isEncrypted()) {
            mDoc.setAllSecurityToBeRemoved(true);
        }
        return true;
    }

    public int getPageCount() throws PDFNetException {
        return doc().getNumberOfPages();
    }

    /**
     * Copies pages startPage..endPage (1-based) of srcDoc in front of page insertBeforeThisPage; a
     * number past the last page appends them.
     */
    public void insertPages(int insertBeforeThisPage, PDFDoc srcDoc, int startPage, int endPage,
                            InsertBookmarkMode insertBookmarkMode, ProgressMonitor monitor) throws PDFNetException {
        try {
            PDDocument doc = doc();
            PDDocument source = PDDocument.load(srcDoc.toBytes());
            mSources.add(source);
            int before = Math.max(insertBeforeThisPage, 1);
            for (int i = startPage; i <= endPage; i++, before++) {
                PDPage page = doc.importPage(source.getPage(i - 1));
                if (before < doc.getNumberOfPages()) {
                    doc.getPages().remove(page);
                    doc.getPages().insertBefore(page, doc.getPage(before - 1));
                }
            }
        } catch (IOException | RuntimeException e) {
            throw new PDFNetException(e);
        }
    }

    /**
     * Page pageNumber (1-based).
     */
    public Page getPage(int pageNumber) throws PDFNetException {
        if (pageNumber < 1 || pageNumber > getPageCount()) {
            throw new PDFNetException("No page " + pageNumber);
        }
        return new Page(doc().getPage(pageNumber - 1));
    }

    public Page pageCreate() throws PDFNetException {
        doc();
        return new Page(new PDPage());
    }

    public void pagePushBack(Page page) throws PDFNetException {
        doc().addPage(page.mPage);
    }

    public PageIterator getPageIterator(int pageNumber) throws PDFNetException {
        if (pageNumber < 1 || pageNumber > getPageCount()) {
            throw new PDFNetException("No page " + pageNumber);
        }
        return new PageIterator(pageNumber);
    }

    public void pageRemove(PageIterator pageIterator) throws PDFNetException {
        doc().removePage(pageIterator.mPageNumber - 1);
    }

    /**
     * Writes the whole document to path; the security of an encrypted document is dropped, as only
     * readable documents reach here.
     */
    public void save(String path, SDFDoc.SaveMode mode, ProgressMonitor monitor) throws PDFNetException {
        byte[] data = toBytes();
        try {
            Files.write(new File(path).toPath(), data);
        } catch (IOException e) {
            throw new PDFNetException(e);
        }
    }

    private byte[] toBytes() throws PDFNetException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            write(out);
        } catch (IOException e) {
            throw new PDFNetException(e);
        }
        return out.toByteArray();
    }

    private void write(OutputStream out) throws IOException, PDFNetException {
        PDDocument doc = doc();
        if (doc.isEncrypted()) {
            doc.setAllSecurityToBeRemoved(true);
        }
        doc.save(out);
    }

    public void close() {
        try {
            if (mDoc != null) {
                mDoc.close();
            }
            for (PDDocument source : mSources) {
                source.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        mDoc = null;
        mSources.clear();
    }
}
