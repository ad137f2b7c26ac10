/*
 * Holds one piece of loaded content with its file location (a directory plus a file name), cache
 * key, URL and source flags. The content is either set directly or read lazily from getFullPath by
 * a ContentReader passed to readOnce. addContent lets a newer instance of the same class and id
 * replace the file location and the content, and keeps the held content when the newer one carries
 * none.
 */
package com.sollario.reader_sdk.component.object.content;

import android.text.TextUtils;
import android.util.Log;

import com.sollario.reader_sdk.component.downloads2.cache.CachedObject;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

/**
 * Loaded content of type T (text, bytes...) and where its file lies. A page's content must carry
 * the page's id, so that BaseReaderPage.addContent and PageGroup.addContent accept it.
 */
public abstract class SimpleContent<T> implements IContent {

    protected String mId;
    protected String mContentDir;
    protected String mFileName;
    protected String mUrl;
    protected String mKey;
    protected String mParentId;
    protected boolean mIsFromCache;
    protected boolean mIsFromZip;
    protected boolean mIsEncrypted;
    protected T mContent;

    protected SimpleContent() {
    }

    /**
     * The content of a cache entry's file.
     */
    protected SimpleContent(CachedObject cachedObject) {
        // Id and key are both the cache key, so a cached entry matches, in addContent, content
        // whose id is that key.
        mId = cachedObject.getKey();
        mKey = cachedObject.getKey();
        mUrl = cachedObject.getUrl();
        mContentDir = cachedObject.getDirPath();
        mFileName = cachedObject.getFilename();
        mIsFromCache = true;
    }

    public T getContent() {
        return mContent;
    }

    public void setContent(T content) {
        mContent = content;
    }

    /**
     * The content, read from the file on first use when it was not set; null when there is
     * neither.
     */
    protected T readOnce(ContentReader<T> reader) {
        if (mContent == null) {
            String path = getFullPath();
            // Reads only an existing regular file. A missing or empty location returns the held
            // null without trying.
            if (!TextUtils.isEmpty(path) && new File(path).isFile()) {
                try {
                    mContent = reader.read(new File(path));
                } catch (Exception e) {
                    // On a read failure mContent stays null, so the next call tries the file
                    // again.
                    Log.e("PS_" + getClass().getSimpleName(), "getContent: cannot read " + path, e);
                }
            }
        }
        return mContent;
    }

    protected interface ContentReader<T> {
        T read(File file) throws IOException;
    }

    /**
     * Takes the content and file location of another content of the same type and id.
     */
    @Override
    @SuppressWarnings("unchecked")
    public boolean addContent(IContent content) {
        // Needs the exact same class, not a subclass, and equal ids. TextUtils.equals lets two
        // null ids match.
        if (content != null && content != this && content.getClass() == getClass()
                && TextUtils.equals(mId, content.getId())) {
            SimpleContent<T> other = (SimpleContent<T>) content;
            // Only a new location or a different content object counts as a change. The key and
            // the zip flag are copied without being counted.
            boolean changed = !Objects.equals(mContentDir, other.mContentDir)
                    || !Objects.equals(mFileName, other.mFileName)
                    || (other.mContent != null && other.mContent != mContent);
            mContentDir = other.mContentDir;
            mFileName = other.mFileName;
            mKey = other.mKey;
            mIsFromZip = other.mIsFromZip;
            // An update that brings only a location keeps the content already held.
            if (other.mContent != null) {
                mContent = other.mContent;
            }
            return changed;
        }
        return false;
    }

    @Override
    public boolean hasContent() {
        // Goes through getContent, so an override of getContent decides what counts as held.
        return getContent() != null;
    }

    @Override
    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    /**
     * The file name.
     */
    @Override
    public String getDisplayName() {
        return mFileName;
    }

    @Override
    public String getContentDir() {
        return mContentDir;
    }

    public void setContentDir(String contentDir) {
        mContentDir = contentDir;
    }

    @Override
    public String getFileName() {
        return mFileName;
    }

    public void setFileName(String fileName) {
        mFileName = fileName;
    }

    @Override
    public String getFullPath() {
        // For example, dir "/data/ed" and file "p1.xml" give "/data/ed/p1.xml". If either part is
        // empty the result is null, which readOnce treats as no file.
        if (TextUtils.isEmpty(mContentDir) || TextUtils.isEmpty(mFileName)) {
            return null;
        }
        return new File(mContentDir, mFileName).getPath();
    }

    @Override
    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    @Override
    public String getKey() {
        return mKey;
    }

    public void setKey(String key) {
        mKey = key;
    }

    @Override
    public String getParentId() {
        return mParentId;
    }

    @Override
    public boolean isBookmarked() {
        // Both flags are fixed false for any simple content.
        return false;
    }

    @Override
    public boolean isDownloaded() {
        return false;
    }

    @Override
    public boolean isFromCache() {
        return mIsFromCache;
    }

    @Override
    public boolean isFromZip() {
        return mIsFromZip;
    }

    public void setIsFromZip(boolean isFromZip) {
        mIsFromZip = isFromZip;
    }

    @Override
    public boolean isEncrypted() {
        return mIsEncrypted;
    }
}
