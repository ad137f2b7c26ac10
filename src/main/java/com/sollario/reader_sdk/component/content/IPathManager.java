package com.sollario.reader_sdk.component.content;

import com.sollario.reader_sdk.component.object.content.IContent;

/**
 * Where content files are kept.
 */
public interface IPathManager {

    /**
     * The directory the content belongs in once its kept state (bookmarked or downloaded) flips.
     */
    String getUpdatedPathForContent(IContent content);

    /**
     * The directory the content belongs in now.
     */
    String getCurrentPathForContent(IContent content);

    String getTempDirFor(String pubId, String editionGuid);

    String getTempDirFor(String editionGuid);
}
