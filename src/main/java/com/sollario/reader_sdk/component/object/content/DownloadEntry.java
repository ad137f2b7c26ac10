package com.sollario.reader_sdk.component.object.content;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.downloads2.edition.PSEditionManager.PSDownloadState;

import java.util.Objects;

/**
 * The download state of one edition (table DownloadEntry in EditionDatabase): its step, the
 * location of its downloaded zip and the options the download runs with.
 */
@Entity
public class DownloadEntry implements Cloneable {

    @NonNull
    @PrimaryKey
    public String editionGuid = "";
    public PSDownloadState state;
    public String zipLocation;
    public ContentOptions contentOptions;

    public DownloadEntry() {
    }

    /**
     * A shallow copy: the options object is shared.
     */
    @Override
    public DownloadEntry clone() {
        try {
            return (DownloadEntry) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Entries are equal when they describe the same edition, step and zip; the options are not
     * compared, so only a new step or zip makes the distinct entry list emit.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof DownloadEntry)) return false;
        DownloadEntry other = (DownloadEntry) obj;
        return Objects.equals(editionGuid, other.editionGuid) && state == other.state
                && Objects.equals(zipLocation, other.zipLocation);
    }

    @Override
    public int hashCode() {
        return Objects.hash(editionGuid, state, zipLocation);
    }

    @NonNull
    public String getEditionGuid() {
        return editionGuid;
    }

    public void setEditionGuid(String editionGuid) {
        this.editionGuid = editionGuid != null ? editionGuid : "";
    }

    public PSDownloadState getState() {
        return state;
    }

    public void setState(PSDownloadState state) {
        this.state = state;
    }

    public String getZipLocation() {
        return zipLocation;
    }

    public void setZipLocation(String zipLocation) {
        this.zipLocation = zipLocation;
    }

    public ContentOptions getContentOptions() {
        return contentOptions;
    }

    public void setContentOptions(ContentOptions contentOptions) {
        this.contentOptions = contentOptions;
    }
}
