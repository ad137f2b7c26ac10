// Stand-in for the PDFTron PDF SDK (a renderer, not served by any public registry): progress
// callback type of PDFDoc.insertPages and PDFDoc.save. The project always passes null.
package com.pdftron.common;

public interface ProgressMonitor {
}
