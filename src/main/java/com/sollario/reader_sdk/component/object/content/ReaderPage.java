/*
 * Adds the stored columns of one edition page to BaseReaderPage: file names and URLs of the page,
 * thumbnail and overlay list, the parsed overlays, view ids and three flags. writeToParcel and the
 * Parcel constructor carry every column in one fixed order, with flags as ints and overlays as
 * JSON through Converters. merge first runs the BaseReaderPage merge, then fills or overwrites
 * these columns through the Merger, taking the flags only on an overwrite. The copy constructor is
 * this merge with a Merger built from true.
 */
package com.sollario.reader_sdk.component.object.content;

import android.os.Parcel;

import androidx.room.Entity;
import androidx.room.Ignore;

import com.sollario.reader_sdk.component.object.db.Converters;

import java.util.List;
import java.util.Objects;

/**
 * A stored edition page (table ReaderPage). mediaObjects is null until the page's overlays have
 * been fetched.
 */
@Entity
public class ReaderPage extends BaseReaderPage {

    public static final Creator<ReaderPage> CREATOR = new Creator<ReaderPage>() {
        @Override
        public ReaderPage createFromParcel(Parcel in) {
            return new ReaderPage(in);
        }

        @Override
        public ReaderPage[] newArray(int size) {
            return new ReaderPage[size];
        }
    };

    public boolean loadedSafely;
    public List<MediaObject> mediaObjects;
    public String mediaObjectsFileName;
    public String mediaObjectsUrl;
    public String pageFileName;
    public boolean preview;
    public boolean suggestDoublePageMode;
    public String thumbnailFileName;
    public String thumbnailUrl;
    public String thumbsPageId;
    public String viewId;

    public ReaderPage() {
    }

    /**
     * A copy of every stored value of page, sharing its page content and media objects.
     */
    @Ignore
    public ReaderPage(ReaderPage page) {
        merge(page, new Merger(true));
    }

    @Ignore
    protected ReaderPage(Parcel in) {
        super(in);
        // Booleans travel as 1 or 0, and any other int reads as false. The order of reads must
        // stay the same as in writeToParcel.
        loadedSafely = in.readInt() == 1;
        // The JSON round trip keeps null as null, so a page whose overlays were not fetched still
        // has none after the parcel.
        mediaObjects = Converters.toMediaObjects(in.readString());
        mediaObjectsFileName = in.readString();
        mediaObjectsUrl = in.readString();
        pageFileName = in.readString();
        preview = in.readInt() == 1;
        suggestDoublePageMode = in.readInt() == 1;
        thumbnailFileName = in.readString();
        thumbnailUrl = in.readString();
        thumbsPageId = in.readString();
        viewId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(loadedSafely ? 1 : 0);
        dest.writeString(Converters.fromMediaObjects(mediaObjects));
        dest.writeString(mediaObjectsFileName);
        dest.writeString(mediaObjectsUrl);
        dest.writeString(pageFileName);
        dest.writeInt(preview ? 1 : 0);
        dest.writeInt(suggestDoublePageMode ? 1 : 0);
        dest.writeString(thumbnailFileName);
        dest.writeString(thumbnailUrl);
        dest.writeString(thumbsPageId);
        dest.writeString(viewId);
    }

    @Override
    protected void merge(BaseContent from, Merger m) {
        super.merge(from, m);
        if (!(from instanceof ReaderPage)) return;
        ReaderPage page = (ReaderPage) from;
        // A filling merge leaves the three flags as they are, whatever from holds; only an
        // overwrite merge passes them to the Merger.
        if (m.overwrite) {
            loadedSafely = m.b(loadedSafely, page.loadedSafely);
            preview = m.b(preview, page.preview);
            suggestDoublePageMode = m.b(suggestDoublePageMode, page.suggestDoublePageMode);
        }
        // Unlike the flags, the overlay list and the name and URL columns go through the Merger in
        // both merge modes.
        mediaObjects = m.o(mediaObjects, page.mediaObjects);
        mediaObjectsFileName = m.s(mediaObjectsFileName, page.mediaObjectsFileName);
        mediaObjectsUrl = m.s(mediaObjectsUrl, page.mediaObjectsUrl);
        pageFileName = m.s(pageFileName, page.pageFileName);
        thumbnailFileName = m.s(thumbnailFileName, page.thumbnailFileName);
        thumbnailUrl = m.s(thumbnailUrl, page.thumbnailUrl);
        thumbsPageId = m.s(thumbsPageId, page.thumbsPageId);
        viewId = m.s(viewId, page.viewId);
    }

    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj)) return false;
        ReaderPage other = (ReaderPage) obj;
        // mediaObjects is compared with List.equals, so the overlays are matched in order, each by
        // MediaObject.equals on all its fields.
        return loadedSafely == other.loadedSafely && preview == other.preview
                && suggestDoublePageMode == other.suggestDoublePageMode
                && Objects.equals(mediaObjects, other.mediaObjects)
                && Objects.equals(mediaObjectsFileName, other.mediaObjectsFileName)
                && Objects.equals(mediaObjectsUrl, other.mediaObjectsUrl)
                && Objects.equals(pageFileName, other.pageFileName)
                && Objects.equals(thumbnailFileName, other.thumbnailFileName)
                && Objects.equals(thumbnailUrl, other.thumbnailUrl)
                && Objects.equals(thumbsPageId, other.thumbsPageId) && Objects.equals(viewId, other.viewId);
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public List<MediaObject> getMediaObjects() {
        return mediaObjects;
    }

    public void setMediaObjects(List<MediaObject> mediaObjects) {
        // Stores the list as given; null marks the overlays as not fetched.
        this.mediaObjects = mediaObjects;
    }
}
