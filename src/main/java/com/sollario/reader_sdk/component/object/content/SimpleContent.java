package com.sollario.reader_sdk.component.object.content;

import android.text.TextUtils;

import java.io.File;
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

    public T getContent() {
        return mContent;
    }

    public void setContent(T content) {
        mContent = content;
    }

    /**
     * Takes the content and file location of another content of the same type and id.
     */
    @Override
    @SuppressWarnings("unchecked")
    public boolean addContent(IContent content) {
        if (content != null && content != this && content.getClass() == getClass()
                && TextUtils.equals(mId, content.getId())) {
            SimpleContent<T> other = (SimpleContent<T>) content;
            boolean changed = !Objects.equals(mContentDir, other.mContentDir)
                    || !Objects.equals(mFileName, other.mFileName)
                    || (other.mContent != null && other.mContent != mContent);
            mContentDir = other.mContentDir;
            mFileName = other.mFileName;
            mKey = other.mKey;
            mIsFromZip = other.mIsFromZip;
            if (other.mContent != null) {
                mContent = other.mContent;
            }
            return changed;
        }
        return false;
    }

    @Override
    public boolean hasContent() {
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

    public void setParentId(String parentId) {
        mParentId = parentId;
    }

    @Override
    public boolean isBookmarked() {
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

    public void setIsEncrypted(boolean isEncrypted) {
        mIsEncrypted = isEncrypted;
    }
}
