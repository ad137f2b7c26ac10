package com.sollario.reader_sdk.component.object.content;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.sollario.reader_sdk.component.downloads2.cache.CachedObject;

import org.apache.commons.io.FileUtils;

import java.io.File;

/**
 * Binary content (a page PDF, an image, an edition zip). Built from a cache entry, the bytes are
 * read from the entry's file the first time they are asked for, and getZipLocation gives the
 * file's URI.
 */
public class ByteContent extends SimpleContent<byte[]> {
    private static final String TAG = "PS_" + ByteContent.class.getSimpleName();

    public ByteContent() {
    }

    public ByteContent(CachedObject cachedObject) {
        mId = cachedObject.getKey();
        mKey = cachedObject.getKey();
        mUrl = cachedObject.getUrl();
        mContentDir = cachedObject.getDirPath();
        mFileName = cachedObject.getFilename();
        mIsFromCache = true;
    }

    /**
     * The bytes, read from the file on first use when they were not set; null when there are
     * neither.
     */
    @Override
    public byte[] getContent() {
        if (mContent == null) {
            String path = getFullPath();
            if (!TextUtils.isEmpty(path) && new File(path).isFile()) {
                try {
                    mContent = FileUtils.readFileToByteArray(new File(path));
                } catch (Exception e) {
                    Log.e(TAG, "getContent: cannot read " + path, e);
                }
            }
        }
        return mContent;
    }

    /**
     * True when the bytes are held or the file exists, without reading the file.
     */
    @Override
    public boolean hasContent() {
        String path = getFullPath();
        return mContent != null || (path != null && new File(path).isFile());
    }

    /**
     * The file as a file:// URI string (readable through a ContentResolver), or null without a
     * file location.
     */
    public String getZipLocation() {
        String path = getFullPath();
        return path != null ? Uri.fromFile(new File(path)).toString() : null;
    }
}
