/*
 * Checks the URLs the reader's endpoint manager builds for an edition and a page, after pointing
 * the base URLs at test hosts.
 */
package com.sollario.feedapp;

import static org.junit.Assert.assertEquals;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.downloads2.PSEndpointManager;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.object.content.ReaderPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FlutterEndpointManagerTest {

    @Test
    public void buildsTheUrlsTheReaderFetches() {
        // The bases are set before the manager is created and handed to ReaderManager.init, so
        // every URL below is built from them.
        PSEndpointManager.BASE_URL = "https://api.test";
        PSEndpointManager.BASE_URL_PAGES_HTTPS = "https://pages.test";
        PSEndpointManager.BASE_URL_PAGES_MOBILE_HTTPS = "https://mobile.test";
        PSEndpointManager.BASE_URL_EDITION = "https://edition.test";
        FlutterEndpointManager endpoints = new FlutterEndpointManager();
        ReaderManager.init(RuntimeEnvironment.getApplication(), endpoints);
        ReaderEdition edition = new ReaderEdition();
        edition.setId("ed1");
        edition.setPublicationId("pub1");
        ReaderPage page = new ReaderPage();
        page.setId("ed1p2");
        page.editionGuid = "ed1";
        page.pageNum = 2;

        // The edition and article-list URLs hang off BASE_URL under the edition id.
        assertEquals("https://api.test/edition/ed1/pages", endpoints.getEditionEndpoint(edition).toString());
        assertEquals("https://api.test/edition/ed1/articles", endpoints.getPopupListEndpoint(edition).toString());
        // The PDF URL uses the mobile pages base with both the edition id and the page id.
        assertEquals("https://mobile.test/zip/ed1/pages/ed1p2.pdf", endpoints.getPdfEndpoint(page).toString());
        assertEquals("https://pages.test/e/d/ed1p2/page.jpg", endpoints.getPageJpgEndpoint("ed1p2", false).toString());
        // The media URL ends with the page number (2), not the page id.
        assertEquals("https://api.test/edition/ed1/media/2", endpoints.getPXMLEndpoint(page).toString());
        assertEquals("https://edition.test/html5/reader/production/default.aspx?edid=ed1&pnum=2", endpoints.getShareLink("ed1", 2).toString());
        // This expected URL is not built from any of the four bases set above.
        assertEquals("https://api.replica.reader.example/publication/pub1/config", endpoints.getConfigEndpoint(edition).toString());
        // The query is URL-encoded: "a b&c" becomes a%20b%26c, so the & does not start a new
        // parameter.
        assertEquals("https://edition.test/html5/searchjson.aspx?q=a%20b%26c&t=e&eid=ed1", endpoints.getSearchEndpoint("a b&c", "ed1", true).toString());
    }
}
