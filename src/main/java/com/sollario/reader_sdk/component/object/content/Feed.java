/*
 * Text content built from a cache entry or a Parcel. Parcelling writes the location fields, the
 * flags and the held text in a fixed order, and the Parcel constructor reads them back in that
 * same order. Equality rests on the id, the url and the file location, not on the text.
 */
package com.sollario.reader_sdk.component.object.content;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollario.reader_sdk.component.downloads2.cache.CachedObject;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

/**
 * Text content (feed JSON, XML, HTML). Built from a cache entry, the text is read from the
 * entry's file the first time it is asked for.
 */
public class Feed extends SimpleContent<String> implements Parcelable {
    public static final Creator<Feed> CREATOR = new Creator<Feed>() {
        @Override
        public Feed createFromParcel(Parcel source) {
            return new Feed(source);
        }

        @Override
        public Feed[] newArray(int size) {
            return new Feed[size];
        }
    };

    public Feed() {
    }

    public Feed(CachedObject cachedObject) {
        super(cachedObject);
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; a change to one side must
     * be made to the other.
     */
    protected Feed(Parcel in) {
        mId = in.readString();
        mContentDir = in.readString();
        mFileName = in.readString();
        mUrl = in.readString();
        mKey = in.readString();
        mParentId = in.readString();
        mIsFromCache = in.readInt() == 1;
        mIsFromZip = in.readInt() == 1;
        mIsEncrypted = in.readInt() == 1;
        mContent = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mContentDir);
        dest.writeString(mFileName);
        dest.writeString(mUrl);
        dest.writeString(mKey);
        dest.writeString(mParentId);
        dest.writeInt(mIsFromCache ? 1 : 0);
        dest.writeInt(mIsFromZip ? 1 : 0);
        dest.writeInt(mIsEncrypted ? 1 : 0);
        // Writes only the text held in mContent, which may be null when the file has not been read
        // yet.
        dest.writeString(mContent);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** The text, read (UTF-8) from the file on first use. */
    @Override
    public String getContent() {
        return readOnce(file -> FileUtils.readFileToString(file, StandardCharsets.UTF_8));
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // Comparing classes keeps a Feed unequal to any subclass instance.
        if (obj == null || getClass() != obj.getClass()) return false;
        Feed other = (Feed) obj;
        // Two Feeds with the same id, url and file location are equal even when their loaded text
        // differs.
        return Objects.equals(mId, other.mId) && Objects.equals(mUrl, other.mUrl)
                && Objects.equals(mContentDir, other.mContentDir) && Objects.equals(mFileName, other.mFileName);
    }

    @Override
    public int hashCode() {
        // Hashes only the id and url, both of which equals also compares, so equal Feeds always
        // hash alike.
        return Objects.hash(mId, mUrl);
    }
}
