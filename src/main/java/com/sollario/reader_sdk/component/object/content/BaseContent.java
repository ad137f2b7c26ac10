package com.sollario.reader_sdk.component.object.content;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import java.io.File;
import java.util.Objects;

/**
 * Base of the stored content types. The public fields are the table columns every content table
 * shares, and their names are also the JSON keys of the server data (Gson fills them). Fields that
 * are not columns are @Ignore and transient, so neither Room nor Gson touches them.
 */
public abstract class BaseContent implements IContent, Parcelable {

    @NonNull
    @PrimaryKey
    public String id = "";
    public String displayName;
    public String contentDir;
    public String contentType;
    public String pageType;
    public String fileName;
    public String url;
    public String key;
    public boolean isBookmarked;
    public boolean isDownloaded;
    public boolean isFromZip;
    public boolean isEncrypted;

    @Ignore
    public transient boolean isFromCache;

    public BaseContent() {
    }

    protected BaseContent(Parcel in) {
        String inId = in.readString();
        id = inId != null ? inId : "";
        displayName = in.readString();
        contentDir = in.readString();
        contentType = in.readString();
        pageType = in.readString();
        fileName = in.readString();
        url = in.readString();
        key = in.readString();
        isBookmarked = in.readInt() == 1;
        isDownloaded = in.readInt() == 1;
        isFromZip = in.readInt() == 1;
        isEncrypted = in.readInt() == 1;
        isFromCache = in.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(displayName);
        dest.writeString(contentDir);
        dest.writeString(contentType);
        dest.writeString(pageType);
        dest.writeString(fileName);
        dest.writeString(url);
        dest.writeString(key);
        dest.writeInt(isBookmarked ? 1 : 0);
        dest.writeInt(isDownloaded ? 1 : 0);
        dest.writeInt(isFromZip ? 1 : 0);
        dest.writeInt(isEncrypted ? 1 : 0);
        dest.writeInt(isFromCache ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Fills the given object, the newer one about to be written over this stored row, with what
     * this row has and it lacks: empty strings, zero numbers and missing lists. When it has no
     * file location and this row has one, it also takes the row's location flags (from zip,
     * bookmarked, downloaded), since those belong to the stored file.
     */
    public void mergeWith(BaseContent other) {
        if (isRelated(other)) {
            other.merge(this, new Merger(false));
        }
    }

    /**
     * Takes what a newer object of a related type and the same id has: its non-empty values and
     * its flags replace these; its empty values leave these as they are.
     */
    @Override
    public boolean addContent(IContent content) {
        if (content instanceof BaseContent && isRelated((BaseContent) content)
                && (TextUtils.isEmpty(id) || id.equals(content.getId()))) {
            Merger merger = new Merger(true);
            merge((BaseContent) content, merger);
            return merger.changed;
        }
        return false;
    }

    /**
     * True for another object whose class is this one's, a subclass or a superclass of it.
     */
    protected boolean isRelated(BaseContent other) {
        return other != null && other != this
                && (getClass().isInstance(other) || other.getClass().isInstance(this));
    }

    /**
     * Copies the values of from into this as the merger decides. Subclasses add their own fields
     * when from is of their type.
     */
    protected void merge(BaseContent from, Merger m) {
        boolean takeFlags = m.overwrite || (TextUtils.isEmpty(contentDir) && !TextUtils.isEmpty(from.contentDir));
        if (takeFlags) {
            isFromZip = m.b(isFromZip, from.isFromZip);
            isBookmarked = m.b(isBookmarked, from.isBookmarked);
            isDownloaded = m.b(isDownloaded, from.isDownloaded);
        }
        if (m.overwrite) {
            isEncrypted = m.b(isEncrypted, from.isEncrypted);
            isFromCache = m.b(isFromCache, from.isFromCache);
        }
        id = m.s(id, from.id);
        displayName = m.s(displayName, from.displayName);
        contentDir = m.s(contentDir, from.contentDir);
        contentType = m.s(contentType, from.contentType);
        pageType = m.s(pageType, from.pageType);
        fileName = m.s(fileName, from.fileName);
        url = m.s(url, from.url);
        key = m.s(key, from.key);
    }

    /**
     * Merge rule: a value is taken when the source has one and either overwrite is set or the
     * target has none. Flags are only passed through b() when they are to be taken.
     */
    protected static class Merger {
        final boolean overwrite;
        boolean changed;

        Merger(boolean overwrite) {
            this.overwrite = overwrite;
        }

        String s(String mine, String theirs) {
            return take(!TextUtils.isEmpty(theirs) && (overwrite || TextUtils.isEmpty(mine)), mine, theirs);
        }

        int i(int mine, int theirs) {
            return take(theirs != 0 && (overwrite || mine == 0), mine, theirs);
        }

        long l(long mine, long theirs) {
            return take(theirs != 0 && (overwrite || mine == 0), mine, theirs);
        }

        boolean b(boolean mine, boolean theirs) {
            return take(true, mine, theirs);
        }

        <T> T o(T mine, T theirs) {
            return take(theirs != null && (overwrite || mine == null), mine, theirs);
        }

        private <T> T take(boolean take, T mine, T theirs) {
            if (take && !Objects.equals(mine, theirs)) {
                changed = true;
                return theirs;
            }
            return mine;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        BaseContent other = (BaseContent) obj;
        return isBookmarked == other.isBookmarked && isDownloaded == other.isDownloaded
                && isFromZip == other.isFromZip && isEncrypted == other.isEncrypted
                && Objects.equals(id, other.id) && Objects.equals(displayName, other.displayName)
                && Objects.equals(contentDir, other.contentDir) && Objects.equals(contentType, other.contentType)
                && Objects.equals(pageType, other.pageType) && Objects.equals(fileName, other.fileName)
                && Objects.equals(url, other.url) && Objects.equals(key, other.key);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @NonNull
    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id != null ? id : "";
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getContentDir() {
        return contentDir;
    }

    public void setContentDir(String contentDir) {
        this.contentDir = contentDir;
    }

    public String getContentType() {
        return contentType;
    }

    public String getPageType() {
        return pageType;
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * The content directory joined with the file name, or null when either is missing.
     */
    @Override
    public String getFullPath() {
        if (TextUtils.isEmpty(contentDir) || TextUtils.isEmpty(fileName)) {
            return null;
        }
        return new File(contentDir, fileName).getPath();
    }

    @Override
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public String getParentId() {
        return null;
    }

    @Override
    public boolean isBookmarked() {
        return isBookmarked;
    }

    public void setIsBookmarked(boolean isBookmarked) {
        this.isBookmarked = isBookmarked;
    }

    @Override
    public boolean isDownloaded() {
        return isDownloaded;
    }

    public void setIsDownloaded(boolean isDownloaded) {
        this.isDownloaded = isDownloaded;
    }

    @Override
    public boolean isFromCache() {
        return isFromCache;
    }

    public void setIsFromCache(boolean isFromCache) {
        this.isFromCache = isFromCache;
    }

    @Override
    public boolean isFromZip() {
        return isFromZip;
    }

    public void setIsFromZip(boolean isFromZip) {
        this.isFromZip = isFromZip;
    }

    @Override
    public boolean isEncrypted() {
        return isEncrypted;
    }

    @Override
    public boolean hasContent() {
        return false;
    }
}
