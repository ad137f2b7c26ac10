/*
 * Declares how the SDK builds each server request address as an android Uri. The input is either a
 * loaded content object (PageCollection, ReaderPublication, BaseReaderPage, MediaObject) or plain
 * guid and id strings. Overloads pair an object form with a raw-string form for the same kind of
 * request, and a few add a boolean such as isEncrypted or the iPad flag.
 */
package com.sollario.reader_sdk.component.downloads2;

import android.net.Uri;

import com.sollario.reader_sdk.component.object.content.ArticlePage;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.MediaObject;
import com.sollario.reader_sdk.component.object.content.PageCollection;
import com.sollario.reader_sdk.component.object.content.ReaderPublication;

import java.util.Date;

/**
 * The server URLs the SDK requests.
 */
public interface IEndpointManager {
    Uri getInitEndpoint();

    Uri getConfigEndpoint(PageCollection editionPages);

    Uri getConfigEndpoint(String publicationId);

    Uri getConfigEndpoint();

    Uri getImageByPnumEndpoint(String editionGuid, String pageNum, String width);

    Uri getImageByPguidEndpoint(String editionGuid, String pageGuid, String width);

    Uri getImageEndpoint(String editionGuid, String pageNum, String pageGuid, String width);

    Uri getPageJpgEndpoint(String pageGuid);

    /**
     * The isEncrypted flag picks the address for an encrypted or a plain page image; the
     * one-argument form above leaves that choice to the implementation.
     */
    Uri getPageJpgEndpoint(String pageGuid, boolean isEncrypted);

    Uri getMediaObjectsEndpoint(BaseReaderPage page);

    Uri getArticleEndpoint(PageCollection editionPages, ArticlePage articlePage);

    Uri getEditionEndpoint(PageCollection editionPages);

    Uri getEditionEndpoint(String editionId);

    Uri getEditionZipEndpoint(PageCollection editionPages);

    Uri getEditionsForMonthsEndpoint(ReaderPublication publication, boolean iPadVersion);

    Uri getEditionsForYearEndpoint(ReaderPublication publication, String year, boolean isIPadVersion);

    Uri getEditionsForPublicationEndpoint(ReaderPublication publication, int maxNum, boolean isIPadVersion);

    Uri getShareLink(String editionId, int pageNum);

    /**
     * The page number may be given as int or String; both overloads return a share link for the
     * same edition and page.
     */
    Uri getShareLink(String editionId, String pageNum);

    Uri getPopupListEndpoint(PageCollection pageCollection);

    Uri getPXMLEndpoint(BaseReaderPage page);

    Uri getPdfEndpoint(BaseReaderPage page);

    Uri getPdfEndpoint(String editionId, String pageId);

    Uri getPdfEndpoint(String editionId, String pageId, boolean isEncrypted);

    Uri getSearchEndpoint(String query, String editionGuid, boolean editionOnly);

    Uri getZonesEndpoint(String publicationId, Date editionDate);

    Uri getMediaFileEndpoint(MediaObject mediaObject);
}
