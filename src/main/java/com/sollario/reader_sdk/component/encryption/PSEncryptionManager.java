package com.sollario.reader_sdk.component.encryption;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.pdftron.pdf.PDFDoc;

import java.util.List;

/**
 * Decrypts pages. No key material ships with the app, so getDecryptionKey finds none: an encrypted
 * image gets null, so it does not load (PSImageManager shows nothing for it), and an encrypted PDF
 * that needs a key gets false, which its page reports as DECRYPTION_FAILED; unencrypted documents pass.
 */
public class PSEncryptionManager {
    private static final String TAG = "PS_" + PSEncryptionManager.class.getSimpleName();

    /**
     * The page guid in a page image url: the "pguid" query parameter, else the folder holding the
     * file (.../a/b/<pageGuid>/encrypted.jpg).
     */
    public static String getPageGuidFromUri(String url) {
        if (TextUtils.isEmpty(url)) return null;
        Uri uri = Uri.parse(url);
        String guid = uri.isHierarchical() ? uri.getQueryParameter("pguid") : null;
        if (TextUtils.isEmpty(guid)) {
            List<String> segments = uri.getPathSegments();
            guid = segments.size() > 1 ? segments.get(segments.size() - 2) : null;
        }
        return guid;
    }

    /** The key for a page; none is known (no key material ships), so null. */
    public static byte[] getDecryptionKey(String pageGuid) {
        Log.w(TAG, "No decryption key for page " + pageGuid);
        return null;
    }

    /**
     * The decrypted bytes, or null. The image scheme comes with the key material, and neither ships
     * with the app, so an encrypted image is never decrypted here: PSImageManager gets
     * null and the image does not load.
     */
    public byte[] decryptImage(byte[] data, byte[] key) {
        Log.w(TAG, "No decryption scheme for encrypted images");
        return null;
    }

    /**
     * True when the document can be read: it is not encrypted, or its security handler opens it
     * without a key. False for a null document or one that needs a key.
     */
    public boolean decryptPdf(PDFDoc doc, String guid) {
        if (doc == null) return false;
        try {
            return doc.initSecurityHandler();
        } catch (Exception e) {
            Log.e(TAG, "decryptPdf failed for " + guid, e);
            return false;
        }
    }
}
