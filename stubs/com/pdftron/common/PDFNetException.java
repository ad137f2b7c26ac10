// Stand-in for the PDFTron PDF SDK (com.pdftron.common.PDFNetException): the SDK is a commercial
// renderer that no public registry serves. This is the checked exception of its document calls.
package com.pdftron.common;

public class PDFNetException extends Exception {

    public PDFNetException(String message) {
        super(message);
    }

    public PDFNetException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
