/*
 * Builds the server Uris the reader needs: API calls for editions, zones, popups and page media;
 * CDN locations for page images, PDFs, zips and media files; and HTML5 search and share links.
 * Most methods start a fresh builder over one of the host constants and append segments with
 * appendPath, which encodes each segment, so an id containing a slash stays one segment. The zip
 * and edition-count urls are built by string concatenation instead. The config endpoint comes from
 * an app string resource read through ReaderManager's application context.
 */
package com.sollario.reader_sdk.component.downloads2;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Size;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.object.content.ArticlePage;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.MediaObject;
import com.sollario.reader_sdk.component.object.content.PageCollection;
import com.sollario.reader_sdk.component.object.content.ReaderPublication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PSEndpointManager implements IEndpointManager
{
    public static String BASE_HTTP = "http://";

    public static String BASE_HTTPS = "https://";

    /**
     * Host for the main API; getBaseUrl builds on it, so changing it moves the edition,
     * publication list, popup and PXML endpoints.
     */
    public static String BASE_URL = BASE_HTTPS + "api.replica.reader.example";

    public static String INIT_PATH = "init";
    public static String PUBLICATION_PATH = "publication";
    public static String PUBLICATIONS_PATH = "publications";
    public static String PUBLICATIONOPT_PATH = "publicationopt";
    public static String EDITIONS_PATH = "editions";
    public static String ZONES_PATH = "zones";
    public static String LIST_PATH = "list";
    public static String MEDIA_PATH = "media";
    public static String PAGES_PATH = "pages";
    public static String EDITION_PATH = "edition";
    public static String ARTICLES_PATH = "articles";
    public static String MONTH_PARAM = "month";
    public static String YEAR_PARAM = "year";
    /**
     * Query name for the edition limit; getEditionsForPublicationEndpoint adds it only when maxNum
     * is not -1.
     */
    public static String EDITION_COUNT = "maxnumber";
    public static String READER6_PATH = "reader6";

    public static String BASE_URL_PAGES_HTTP = BASE_HTTP + "pages.cdn.reader.example";
    /**
     * Page CDN host, used for page JPGs, edition zips and, by default, media files.
     */
    public static String BASE_URL_PAGES_HTTPS = BASE_HTTPS + "pages.reader.example";
    public static String BASE_URL_PAGES_MOBILE_HTTP = BASE_HTTP + "pages.mobile.cdn.reader.example";
    public static String BASE_URL_PAGES_MOBILE_HTTPS = BASE_HTTPS + "pages-mobile.reader.example";

    public static String BASE_URL_EDITION = BASE_HTTPS + "edition.reader.example";
    public static String BASE_URL_EDITION_UK = BASE_HTTP + "edition.reader-pro.example";
    public static String PAGE = "page";
    public static String ENCRYPTED = "encrypted";
    public static String ZIP_PATH = "zip";
    public static String JPG_EXT = ".jpg";
    public static String PDF_EXT = ".pdf";
    public static String SEARCHJSON = "html5/searchjson.aspx";
    public static String HTML5_PATH = "html5";
    public static String PRODUCTION_PATH = "production";
    public static String READER_PATH = "reader";
    public static String GET_IMAGE = "get_image.aspx";
    public static String GET_PXML = "get_pxml.aspx";

    @Override
    public Uri getInitEndpoint()
    {
        // Init appends its path to a separate versioned API root, not to BASE_URL.
        return Uri.parse("https://api.reader.example/v1").buildUpon().appendPath(INIT_PATH).build();
    }

    @Override
    public Uri getConfigEndpoint(PageCollection editionPages)
    {
        // Both overloads ignore their argument and return the same config Uri read from the app's
        // string resources.
        return getConfigEndpoint();
    }

    @Override
    public Uri getConfigEndpoint(String publicationId)
    {
        return getConfigEndpoint();
    }

    @Override
    public Uri getConfigEndpoint()
    {
        // Needs ReaderManager to hold an application context, and the string resource has to be an
        // absolute URL for the result to be usable.
        return Uri.parse(ReaderManager.getInstance().getApplicationContext().getString(R.string.urls_endPoints_config));
    }

    @Override
    public Uri getImageByPnumEndpoint(String editionGuid, String pageNum, String width)
    {
        return getImageEndpoint(editionGuid, pageNum, null, width);
    }

    @Override
    public Uri getImageByPguidEndpoint(String editionGuid, String pageGuid, String width)
    {
        return getImageEndpoint(editionGuid, null, pageGuid, width);
    }

    @Override
    public Uri getImageEndpoint(String editionGuid, String pageNum, String pageGuid, String width)
    {
        // Example: edition E, page number 3 and width 800 give get_image.aspx?h=800&eid=E&pnum=3.
        // pnum and pguid are each added only when non-empty, so each wrapper method sends at most
        // one of them.
        Uri.Builder builder = Uri.parse(BASE_URL_EDITION).buildUpon().appendPath(GET_IMAGE)
                .appendQueryParameter("h", width)
                .appendQueryParameter("eid", editionGuid);

        if (!TextUtils.isEmpty(pageNum))
            builder.appendQueryParameter("pnum", pageNum);
        if (!TextUtils.isEmpty(pageGuid))
            builder.appendQueryParameter("pguid", pageGuid);
        return builder.build();
    }

    @Override
    public Uri getPageJpgEndpoint(String pageGuid)
    {
        return getPageJpgEndpoint(pageGuid, false);
    }

    public Uri getPageJpgEndpoint(String pageGuid, Size size)
    {
        return Uri.parse(Uri.decode(BASE_URL_PAGES_HTTPS)).buildUpon()
                .appendPath(pageGuid.substring(0, 1)).appendPath(pageGuid.substring(1, 2))
                .appendPath(pageGuid).appendPath(PAGE + JPG_EXT).build();
    }

    @Override
    public Uri getPageJpgEndpoint(String pageGuid, boolean isEncrypted)
    {
        String name = ENCRYPTED;
        if (!isEncrypted)
        {
            name = PAGE;
        }

        // Pages are sharded by the guid's first two characters: guid ab12 gives
        // /a/b/ab12/page.jpg, or encrypted.jpg when encrypted. The guid needs at least two
        // characters, or substring throws.
        return Uri.parse(Uri.decode(BASE_URL_PAGES_HTTPS)).buildUpon()
                .appendPath(pageGuid.substring(0, 1)).appendPath(pageGuid.substring(1, 2))
                .appendPath(pageGuid).appendPath(name + JPG_EXT).build();
    }

    @Override
    public Uri getMediaObjectsEndpoint(BaseReaderPage page)
    {
        return null;
    }

    @Override
    public Uri getArticleEndpoint(PageCollection editionPages, ArticlePage articlePage)
    {
        return null;
    }

    @Override
    public Uri getEditionEndpoint(PageCollection editionPages)
    {
        // Resolves to edition/<editionGuid>/pages on the API host.
        return getEditionEndpoint(editionPages.getEditionGuid());
    }

    @Override
    public Uri getEditionEndpoint(String editionId)
    {
        return getBaseUrl().appendPath(EDITION_PATH).appendPath(editionId).appendPath(PAGES_PATH).build();
    }

    @Override
    public Uri getEditionZipEndpoint(PageCollection editionPages)
    {
        return getEditionZipEndpoint(editionPages.getPublicationId(), editionPages.getEditionGuid());
    }

    public Uri getEditionZipEndpoint(String publicationId, String editionId)
    {
        // Concatenated without encoding: publication P and edition E give /SDKZipsV2/P/E_and.zip
        // on the page CDN, so the ids have to be URL-safe already.
        return Uri.parse(BASE_URL_PAGES_HTTPS + "/SDKZipsV2/"+ publicationId + "/" + editionId + "_and.zip");
    }

    @Override
    public Uri getEditionsForMonthsEndpoint(ReaderPublication publication, boolean iPadVersion)
    {
        // Adds month with an empty value to the list path.
        return getBaseUrl().appendPath(PUBLICATION_PATH).appendPath(publication.getId()).appendPath(EDITIONS_PATH)
                .appendPath(LIST_PATH).appendQueryParameter(MONTH_PARAM, "").build();
    }

    @Override
    public Uri getEditionsForYearEndpoint(ReaderPublication publication, String year, boolean isIPadVersion)
    {
        return getBaseUrl().appendPath(PUBLICATION_PATH).appendPath(publication.getId()).appendPath(EDITIONS_PATH)
                .appendPath(LIST_PATH).appendQueryParameter(YEAR_PARAM, year).build();
    }

    @Override
    public Uri getEditionsForPublicationEndpoint(ReaderPublication publication, int maxNum, boolean isIPadVersion)
    {
        Uri uri = getBaseUrl().appendPath(PUBLICATION_PATH).appendPath(publication.getId()).appendPath(EDITIONS_PATH)
                .appendPath(LIST_PATH).build();
        // -1 means no limit: maxNum 10 appends ?maxnumber=10 to the built Uri, while -1 leaves the
        // plain list path.
        if (maxNum != -1)
        {
            uri = Uri.parse(uri + "?" + EDITION_COUNT + "=" + maxNum);
        }
        return uri;
    }

    @Override
    public Uri getShareLink(String editionId, int pageNum)
    {
        return getShareLink(editionId, String.valueOf(pageNum));
    }

    @Override
    public Uri getShareLink(String editionId, String pageNum)
    {
        // Builds html5/reader/production/default.aspx on the edition host with edid and pnum; the
        // int overload only converts the page number with String.valueOf.
        return Uri.parse(Uri.decode(BASE_URL_EDITION)).buildUpon().appendPath(HTML5_PATH)
                .appendPath(READER_PATH).appendPath(PRODUCTION_PATH).appendPath("default.aspx")
                .appendQueryParameter("edid", editionId).appendQueryParameter("pnum", pageNum).build();
    }

    @Override
    public Uri getPopupListEndpoint(PageCollection pageCollection)
    {
        return getBaseUrl().appendPath(EDITION_PATH).appendPath(pageCollection.getEditionGuid()).appendPath(ARTICLES_PATH).build();
    }

    @Override
    public Uri getPXMLEndpoint(BaseReaderPage page)
    {
        // The page number becomes the last path segment, e.g. edition/<guid>/media/5 for page 5.
        return getBaseUrl().appendPath(EDITION_PATH).appendPath(page.getEditionGuid())
                .appendPath(MEDIA_PATH).appendPath(String.valueOf(page.getPageNum())).build();
    }

    @Override
    public Uri getPdfEndpoint(BaseReaderPage page)
    {
        return getPdfEndpoint(page.getEditionGuid(), page.getPageId(), page.isEncrypted());
    }

    @Override
    public Uri getPdfEndpoint(String editionId, String pageId)
    {
        return getPdfEndpoint(editionId, pageId, false);
    }

    @Override
    public Uri getPdfEndpoint(String editionId, String pageId, boolean isEncrypted)
    {
        Uri.Builder builder = Uri.parse(Uri.decode(BASE_URL_PAGES_MOBILE_HTTPS)).buildUpon()
                .appendPath(ZIP_PATH).appendPath(editionId).appendPath(PAGES_PATH);

        // Unencrypted pages are named by page id, as in zip/E/pages/P.pdf. An encrypted page gets
        // a folder named by its page id that holds encrypted.pdf, as in
        // zip/E/pages/P/encrypted.pdf.
        String name = pageId;
        if (isEncrypted)
        {
            builder.appendPath(pageId);
            name = ENCRYPTED;
        }

        return builder.appendPath(name + PDF_EXT).build();
    }

    @Override
    public Uri getSearchEndpoint(String query, String editionGuid, boolean editionOnly)
    {
        // appendEncodedPath keeps the slash in html5/searchjson.aspx as a separator, which
        // appendPath would percent-encode; t is e for an edition-only search and p otherwise.
        return Uri.parse(BASE_URL_EDITION).buildUpon().appendEncodedPath(SEARCHJSON).appendQueryParameter("q", query)
                .appendQueryParameter("t", editionOnly ? "e" : "p").appendQueryParameter("eid", editionGuid).build();
    }

    @Override
    public Uri getZonesEndpoint(String publicationId, Date editionDate)
    {
        // Formats the date as yyyy-MM-dd with ASCII digits in the default time zone, so the day
        // can differ from the one in another zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Zones use a core API host separate from BASE_URL, under publications/<id>/zones with the
        // formatted date as a query parameter.
        return Uri.parse(Uri.decode("https://api.core.reader.example")).buildUpon().appendPath(PUBLICATIONS_PATH)
                .appendPath(publicationId).appendPath(ZONES_PATH).appendQueryParameter("date", simpleDateFormat.format(editionDate)).build();
    }

    public Uri.Builder getBaseUrl()
    {
        // Returns a new builder on each call, so callers can append segments without affecting one
        // another.
        return Uri.parse(Uri.decode(BASE_URL)).buildUpon();
    }

    @Override
    public Uri getMediaFileEndpoint(MediaObject mediaObject)
    {
        try
        {
            String file = mediaObject.getFile();
            if (!TextUtils.isEmpty(file))
            {
                // A file value that begins with http is taken as a full URL and returned
                // unchanged, ignoring source and extension.
                if (file.startsWith("http"))
                {
                    return Uri.parse(file);
                }
                else
                {
                    String source = mediaObject.getSource();
                    Uri baseUri;
                    // A null source, or one naming either of the two listed media hosts, is
                    // replaced by the page CDN's media folder; any other source becomes the base
                    // as given.
                    if (source == null || source.contains("media.reader.example") || source.contains("source.reader.example"))
                    {
                        //Fall back to the default media host
                        baseUri = Uri.parse(BASE_URL_PAGES_HTTPS).buildUpon().appendPath(MEDIA_PATH).build();
                    }
                    else
                    {
                        baseUri = Uri.parse(source);
                    }

                    // Files are sharded by their first two characters: file abcd with extension
                    // mp4 gives base/a/b/abcd.mp4, and with no extension no dot is added.
                    return baseUri.buildUpon()
                            .appendPath(String.valueOf(file.charAt(0)))
                            .appendPath(String.valueOf(file.charAt(1)))
                            .appendPath(file + (TextUtils.isEmpty(mediaObject.getFileExt()) ? "" : "." + mediaObject.getFileExt()))
                            .build();
                }
            }
        }
        catch (Exception ex)
        {
            // Any exception, such as a one-character file name failing charAt(1) or a null
            // mediaObject, is printed, and the method returns null, as it does for an empty file.
            ex.printStackTrace();
        }
        return null;
    }
}
