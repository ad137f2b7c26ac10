/*
 * Builds and serves a folder of sample publication data for the reader's tests. write picks a free
 * port, writes every URL with it, stores it in the port file, and lays out each edition through
 * writeEdition and the file helpers below it. serve later reads that port file, starts the
 * ContentServer on the same port and points PSEndpointManager's hosts at it. So write must run on
 * a folder before serve, or the written URLs would not reach the server.
 */
package com.sollario.testing;

import com.google.gson.Gson;
import com.sollario.downloads.cache.BufferedDiskBasedCache;
import com.sollario.reader_sdk.component.downloads2.PSEndpointManager;
import com.sollario.stubs.ContentServer;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Sample content for the content server stand-in. Publication PUB_GUID lists two editions:
 * EDITION_GUID with 5 one-page PDF pages, PNG thumbnails, 2 sections, 3 articles (2 on page 2), a
 * PXML with one link overlay for page 2 and the edition zip; EDITION2_GUID with 2 pages, no
 * articles and no zip (its download is a 404). Every file lies at the path of the URL
 * PSEndpointManager builds for it, all hosts being the server; JSON keys are the model's field
 * names; the zip holds the page, thumbnail, PXML and article files, each named
 * BufferedDiskBasedCache.getFilenameForKey(its url).
 */
public final class SampleEdition {
    public static final String PUB_GUID = "pub0001";
    public static final String EDITION_GUID = "ed0001";
    public static final String EDITION2_GUID = "ed0002";
    private static final String PUBLICATION_NAME = "The Sample Times";
    /**
     * The URLs written name a port chosen by write; serve listens on it.
     */
    private static final String PORT_FILE = "port";
    private static final Gson GSON = new Gson();

    private SampleEdition() {
    }

    /**
     * Writes the sample content into dir and returns dir.
     */
    public static File write(File dir) {
        try {
            int port;
            // Binding port 0 lets the system pick a free port; the socket closes right away so the
            // server can bind that port later, after the URLs naming it are written.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            String base = "http://127.0.0.1:" + port;
            // serve reads this file back to listen on the port these URLs name; on a folder write
            // never filled, that read throws and comes out as UncheckedIOException.
            text(new File(dir, PORT_FILE), String.valueOf(port));
            List<Map<String, Object>> editions = new ArrayList<>();
            editions.add(writeEdition(dir, base, EDITION_GUID, 5, true));
            editions.add(writeEdition(dir, base, EDITION2_GUID, 2, false));
            // The publication list holds the entries writeEdition returns, which carry no pages;
            // the pages live only in each edition's own feed.
            json(new File(dir, "publication/" + PUB_GUID + "/editions/list"), obj("id", PUB_GUID, "name", PUBLICATION_NAME, "editions", editions));
            return dir;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Starts the server on a folder made by write and points PSEndpointManager's hosts at it.
     */
    public static ContentServer serve(File dir) {
        try {
            int port = Integer.parseInt(FileUtils.readFileToString(new File(dir, PORT_FILE), StandardCharsets.UTF_8).trim());
            ContentServer server = new ContentServer(dir, port);
            server.start();
            String base = server.getBaseUrl();
            PSEndpointManager.BASE_URL = base;
            PSEndpointManager.BASE_URL_PAGES_HTTPS = base;
            PSEndpointManager.BASE_URL_PAGES_MOBILE_HTTPS = base;
            PSEndpointManager.BASE_URL_EDITION = base;
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Writes an edition's feed, pages, thumbnails and article list (and, when full, its articles,
     * PXML and zip); returns its entry in the publication list.
     */
    private static Map<String, Object> writeEdition(File dir, String base, String guid, int pageCount, boolean full) throws IOException {
        String editionUrl = base + "/edition/" + guid;
        // Every edition names a zipUrl, but the zip is written only for a full edition, so the
        // second edition's zip URL has no file behind it.
        String zipUrl = base + "/SDKZipsV2/" + PUB_GUID + "/" + guid + "_and.zip";
        // Keyed by URL, because the zip entry names are made from the URL; a LinkedHashMap keeps
        // the entries in the order the files were written.
        Map<String, File> zipped = new LinkedHashMap<>();

        List<Map<String, Object>> pages = new ArrayList<>();
        for (int n = 1; n <= pageCount; n++) {
            String id = guid + "p" + n;
            String pdfUrl = base + "/zip/" + guid + "/pages/" + id + ".pdf";
            zipped.put(pdfUrl, pdf(new File(dir, pathOf(pdfUrl, base)), n));
            zipped.put(jpgUrl(base, id), png(new File(dir, pathOf(jpgUrl(base, id), base)), n));
            pages.add(obj("id", id, "editionGuid", guid, "name", String.valueOf(n), "pageNum", n, "pageType", "normal",
                    "contentType", "pdf", "url", pdfUrl, "thumbnailUrl", jpgUrl(base, id), "iosPid", id, "isEncrypted", false));
        }

        List<Map<String, Object>> articles = new ArrayList<>();
        if (full) {
            // Article n sits on parentPages[n - 1], so articles 1 and 2 are on page 2 and article
            // 3 on page 4; its own pageNum is just its index n.
            int[] parentPages = {2, 2, 4};
            for (int n = 1; n <= parentPages.length; n++) {
                String id = guid + "a" + n;
                String url = editionUrl + "/article/" + id + ".json";
                String image = jpgUrl(base, guid + "p" + parentPages[n - 1]);
                String headline = "Story " + n;
                Map<String, Object> article = obj("id", id, "editionGuid", guid, "name", headline, "pageNum", n,
                        "parentPage", parentPages[n - 1], "pageType", "popup", "contentType", "html", "url", url, "thumbnailUrl", image,
                        "headline", headline, "author", "Writer " + n, "shareLink", "https://www.example.com/" + id, "imageUrl", image,
                        "body", "<html><body><h1>" + headline + "</h1><p>First paragraph of story " + n + ".</p><p>Second paragraph.</p></body></html>");
                articles.add(article);
                zipped.put(url, json(new File(dir, pathOf(url, base)), article));
            }
            // Only page 2 gets a PXML file, holding the one link box at x 40, y 120, 160 by 40.
            String pxmlUrl = editionUrl + "/media/2";
            zipped.put(pxmlUrl, text(new File(dir, pathOf(pxmlUrl, base)), "<pxml page=\"2\"><media id=\"" + guid + "p2m1\" mediaType=\"link\""
                    + " file=\"https://www.example.com/\" x=\"40\" y=\"120\" width=\"160\" height=\"40\"/></pxml>"));
            zip(new File(dir, pathOf(zipUrl, base)), zipped);
        }
        // Written for every edition, so a non-full edition serves an empty JSON array rather than
        // a 404.
        json(new File(dir, pathOf(editionUrl + "/articles", base)), articles);

        // The section start is capped at the page count: 5 pages put Sport on page 4, while 2
        // pages put it on page 2.
        Map<String, Object> edition = obj("id", guid, "name", guid.equals(EDITION_GUID) ? "Monday" : "Sunday",
                "date", guid.equals(EDITION_GUID) ? "2024-05-06" : "2024-05-05", "pageCount", pageCount, "publicationId", PUB_GUID,
                "publicationName", PUBLICATION_NAME, "zipUrl", zipUrl, "popupListUrl", editionUrl + "/articles",
                "sections", List.of(obj("name", "News", "startPage", 1), obj("name", "Sport", "startPage", Math.min(4, pageCount))));
        // The feed is a copy, so adding pages to it leaves the returned list entry without them.
        Map<String, Object> feed = new LinkedHashMap<>(edition);
        feed.put("pages", pages);
        json(new File(dir, pathOf(editionUrl + "/pages", base)), feed);
        return edition;
    }

    private static String jpgUrl(String base, String pageId) {
        // The first two characters of the page id become folders: ed0001p3 gives
        // base/e/d/ed0001p3/page.jpg, whose bytes are the PNG written for it.
        return base + "/" + pageId.charAt(0) + "/" + pageId.charAt(1) + "/" + pageId + "/page.jpg";
    }

    private static String pathOf(String url, String base) {
        // Needs url to start with base and a slash; the remainder is the path relative to the
        // served folder.
        return url.substring(base.length() + 1);
    }

    /**
     * Arguments alternate key, value; an odd count throws ArrayIndexOutOfBoundsException, and a
     * repeated key keeps its last value.
     */
    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static File json(File file, Object content) throws IOException {
        return text(file, GSON.toJson(content));
    }

    private static File text(File file, String content) throws IOException {
        // Makes any missing parent folders, which is why the JSON and PXML callers need no mkdir
        // of their own.
        FileUtils.writeStringToFile(file, content, StandardCharsets.UTF_8);
        return file;
    }

    private static File pdf(File file, int pageNum) throws IOException {
        // The parent folders are made first because the PDF save below writes straight to the
        // file.
        FileUtils.forceMkdirParent(file);
        try (PDDocument document = new PDDocument()) {
            // An A6 page is about 298 by 420 points, so text placed at 40, 300 lands in its upper
            // half.
            PDPage page = new PDPage(PDRectangle.A6);
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.beginText();
                content.setFont(PDType1Font.HELVETICA_BOLD, 24);
                content.newLineAtOffset(40, 300);
                content.showText("Page " + pageNum);
                content.endText();
            }
            document.save(file);
        }
        return file;
    }

    private static File png(File file, int pageNum) throws IOException {
        FileUtils.forceMkdirParent(file);
        BufferedImage image = new BufferedImage(30, 42, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        // The red channel grows with the page number, 40 for page 1 up to 200 for page 5, so each
        // thumbnail has its own colour.
        graphics.setColor(new Color(40 * pageNum, 90, 160));
        graphics.fillRect(0, 0, 30, 42);
        graphics.dispose();
        ImageIO.write(image, "png", file);
        return file;
    }

    private static void zip(File file, Map<String, File> files) throws IOException {
        // The folders are made first because FileOutputStream does not create them.
        FileUtils.forceMkdirParent(file);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (Map.Entry<String, File> entry : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(BufferedDiskBasedCache.getFilenameForKey(entry.getKey())));
                // Copies the file's bytes into the entry just opened; closeEntry ends it before
                // the next one starts.
                Files.copy(entry.getValue().toPath(), zip);
                zip.closeEntry();
            }
        }
    }
}
