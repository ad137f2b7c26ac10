// Stand-in for the PDFTron PDF SDK (a renderer, not served by any public registry): holds the save
// modes PDFDoc.save takes. The stand-in always writes the whole document, so both modes save the same.
package com.pdftron.sdf;

public class SDFDoc {

    public enum SaveMode {
        INCREMENTAL,
        REMOVE_UNUSED
    }
}
