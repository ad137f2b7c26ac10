package com.sollario.reader_sdk.component.content;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.component.images.ImageOptions;

/**
 * Options for a content request and for opening a reader. Parcelable for bundles and intents, and
 * stored as Gson JSON inside DownloadEntry.
 */
public class ContentOptions implements Parcelable {

    public static final Creator<ContentOptions> CREATOR = new Creator<ContentOptions>() {
        @Override
        public ContentOptions createFromParcel(Parcel in) {
            return new ContentOptions(in);
        }

        @Override
        public ContentOptions[] newArray(int size) {
            return new ContentOptions[size];
        }
    };

    /** "normal" (edition pages) or "popup" (articles); null matches every page type. */
    public String pageType = "normal";
    public String pageId;
    /** Publication guid for publication requests; the numeric download id during a download. */
    public String uniqueId;
    public String requestedPath;
    public String additionalUrl;
    /** Page to open, 1-based; 0 for none. */
    public int pageNum;
    /** null leaves the flag as it is. */
    public Boolean bookmarked;
    /** null leaves the flag as it is. */
    public Boolean downloaded;
    public boolean forceMove;
    public String date;
    /** Container view the reader fragment is placed in. */
    public int layoutId = R.id.readerContainer;

    public ContentOptions() {
    }

    /**
     * Options for an image request: the image is stored under the requested path.
     */
    public ContentOptions(ImageOptions imageOptions) {
        if (imageOptions != null) {
            requestedPath = imageOptions.requestedPath;
        }
    }

    protected ContentOptions(Parcel in) {
        pageType = in.readString();
        pageId = in.readString();
        uniqueId = in.readString();
        requestedPath = in.readString();
        additionalUrl = in.readString();
        pageNum = in.readInt();
        bookmarked = (Boolean) in.readValue(Boolean.class.getClassLoader());
        downloaded = (Boolean) in.readValue(Boolean.class.getClassLoader());
        forceMove = in.readInt() == 1;
        date = in.readString();
        layoutId = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(pageType);
        dest.writeString(pageId);
        dest.writeString(uniqueId);
        dest.writeString(requestedPath);
        dest.writeString(additionalUrl);
        dest.writeInt(pageNum);
        dest.writeValue(bookmarked);
        dest.writeValue(downloaded);
        dest.writeInt(forceMove ? 1 : 0);
        dest.writeString(date);
        dest.writeInt(layoutId);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
