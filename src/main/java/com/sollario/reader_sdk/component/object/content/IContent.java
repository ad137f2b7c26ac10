package com.sollario.reader_sdk.component.object.content;

/**
 * A piece of reader content: an edition, a page, a group of pages or a loaded file. Location
 * values describe where its file lies on disk (getFullPath is the directory plus the file name).
 */
public interface IContent {

    String getId();

    String getDisplayName();

    String getContentDir();

    String getFileName();

    String getFullPath();

    String getUrl();

    String getKey();

    /**
     * Id of the containing content: a page's edition guid, an edition's publication id.
     */
    String getParentId();

    boolean isBookmarked();

    boolean isDownloaded();

    boolean isFromCache();

    boolean isFromZip();

    boolean isEncrypted();

    boolean hasContent();

    /**
     * Merges newer content into this one and reports whether anything changed.
     */
    boolean addContent(IContent content);
}
