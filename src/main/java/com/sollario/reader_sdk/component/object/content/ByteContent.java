package com.sollario.reader_sdk.component.object.content;

import android.net.Uri;

import com.sollario.reader_sdk.component.downloads2.cache.CachedObject;

import org.apache.commons.io.FileUtils;

import java.io.File;

/**
 * Binary content (a page PDF, an image, an edition zip). Built from a cache entry, the bytes are
 * read from the entry's file the first time they are asked for, and getZipLocation gives the
 * file's URI.
 */
public class ByteContent extends SimpleContent<byte[]> {
    public ByteContent() {
    }

    public ByteContent(CachedObject cachedObject) {
        super(cachedObject);
    }

    /** The bytes, read from the file on first use. */
    @Override
    public byte[] getContent() {
        return readOnce(FileUtils::readFileToByteArray);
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
