package com.sollario.reader_sdk.component.object.content;

import java.util.Objects;

/**
 * A media overlay on a page (video, audio, link, image...), as the overlay parsers read it. file is
 * a full URL or a file name resolved against source (see PSEndpointManager.getMediaFileEndpoint);
 * the rectangle is in page coordinates. Stored as JSON in the page's mediaObjects column.
 */
public class MediaObject {
    public String id;
    public String mediaType;
    public String file;
    public String fileExt;
    public String source;
    public float x;
    public float y;
    public float width;
    public float height;

    public String getMediaType() {
        return mediaType;
    }

    public String getFile() {
        return file;
    }

    public String getFileExt() {
        return fileExt;
    }

    public String getSource() {
        return source;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof MediaObject)) return false;
        MediaObject other = (MediaObject) obj;
        return Float.compare(x, other.x) == 0 && Float.compare(y, other.y) == 0
                && Float.compare(width, other.width) == 0 && Float.compare(height, other.height) == 0
                && Objects.equals(id, other.id) && Objects.equals(mediaType, other.mediaType)
                && Objects.equals(file, other.file) && Objects.equals(fileExt, other.fileExt)
                && Objects.equals(source, other.source);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, mediaType, file);
    }
}
