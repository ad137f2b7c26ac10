/*
 * Robolectric tests of the edition page reader activity, each building a ReaderHost over the
 * five-page sample edition with just the toolbar item names it needs. They move pages from the
 * toolbar and footer, cross metering limits, tap and pinch the page view, back out of the page
 * browser and open a publication with no editions. They check the page shown, bar visibility,
 * finishing and the events the host records. tearDown stops the host's server and resets the two
 * static launcher flags that tests switch on.
 */
package com.sollario.feedapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollario.feedapp.R;
import com.sollario.feedapp.ReaderPluginLauncher;
import com.sollario.feedapp.metering.UserMetering;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.testing.ReaderHost;
import com.sollario.testing.SampleEdition;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FlutterReaderContainerActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ReaderHost host;
    private ActivityController<FlutterReaderContainerActivity> controller;
    private FlutterReaderContainerActivity reader;

    @After
    public void tearDown() {
        host.server.stop();
        ReaderPluginLauncher.hideNavbarOnPinchToZoom = ReaderPluginLauncher.shouldShowDownloadOnReadDialogue = false;
    }

    @Test
    public void toolbarAndFooterMovePagesAndTellTheHost() {
        // Four names go in, but the bar shows Back first, nothing for Unknown, and Save for
        // Bookmark.
        host = new ReaderHost(tmp.getRoot(), "Previous", "Unknown", "Next", "Bookmark");
        open();
        assertEquals(List.of("Back", "Previous", "Next", "Save"), labels(reader.findViewById(R.id.navigationBar)));

        toolbarItem("Next").performClick();
        assertPage(2);
        // The event carries the page left, not the one reached: moving from 1 to 2 reports
        // pageNumber 1 of 5 in section News.
        assertEquals(Map.of("editionDate", "Monday", "pageNumber", "1", "totalPageCount", "5", "pageSection", "News",
                "editionguid", SampleEdition.EDITION_GUID), host.event("nextPageClicked"));
        // Footer buttons move pages too: two nexts take page 2 to 4, then previous returns to 3.
        reader.findViewById(R.id.footerNextButton).performClick();
        reader.findViewById(R.id.footerNextButton).performClick();
        assertPage(4);
        reader.findViewById(R.id.footerPreviousButton).performClick();
        assertPage(3);
        // the last section runs to the edition's end
        assertEquals("4", host.event("previousPageClicked").get("pageNumber"));
        assertEquals("Sport", host.event("previousPageClicked").get("pageSection"));
        toolbarItem("Previous").performClick();
        assertPage(2);
        assertEquals("3", host.event("previousPageClicked").get("pageNumber"));
    }

    @Test
    public void pastMaxPageCountTheReaderClosesAndReportsMetering() {
        host = new ReaderHost(tmp.getRoot(), "Next");
        // With a limit of 2 the reader still reaches page 3 after two moves and stays open; the
        // third Next closes it with metering.
        UserMetering.maxPageCount = 2;
        open();
        toolbarItem("Next").performClick();
        toolbarItem("Next").performClick();
        assertPage(3);
        assertFalse(reader.isFinishing());
        toolbarItem("Next").performClick();
        assertClosedWithMetering();
    }

    @Test
    public void aMeteringRefusalClosesTheReader() {
        host = new ReaderHost(tmp.getRoot(), "Next");
        host.grantAccess = true;
        // Access is granted when the reader opens with a limit of 0, so it stays open once the
        // host has seen checkAccess for the edition.
        UserMetering.maxPageCount = 0;
        open();
        assertEquals(SampleEdition.EDITION_GUID, host.event("checkAccess").get("editionguid"));
        assertFalse(reader.isFinishing());
        // Refusal is switched on only after opening; the check made on the next move reports
        // pagesViewed [1], and its refusal closes the reader.
        host.grantAccess = false;
        toolbarItem("Next").performClick();
        assertEquals(List.of(1), host.event("checkAccess").get("pagesViewed"));
        assertClosedWithMetering();
    }

    @Test
    public void tapsAndPinchesOnThePageHideAndShowTheBars() {
        host = new ReaderHost(tmp.getRoot(), "Next");
        // Switches on hiding the bars on pinch, which the last two gestures exercise.
        ReaderPluginLauncher.hideNavbarOnPinchToZoom = true;
        open();
        // The page view appears only after loading, so the test waits for it before sending
        // touches.
        ReaderHost.waitFor(() -> reader.findViewById(R.id.pdfViewCtrl) != null);
        View page = reader.findViewById(R.id.pdfViewCtrl);
        View toolbar = reader.findViewById(R.id.navigationBar);
        View footer = reader.findViewById(R.id.navigation_footer_view);

        gesture(page, 0, 0);
        assertEquals(List.of(View.GONE, View.GONE), List.of(toolbar.getVisibility(), footer.getVisibility()));
        gesture(page, 0, 0);
        assertEquals(List.of(View.VISIBLE, View.VISIBLE), List.of(toolbar.getVisibility(), footer.getVisibility()));
        // a pinch that zooms in hides them, one back to the fitted size shows them
        gesture(page, 200, 600);
        assertEquals(List.of(View.GONE, View.GONE), List.of(toolbar.getVisibility(), footer.getVisibility()));
        gesture(page, 600, 100);
        assertEquals(List.of(View.VISIBLE, View.VISIBLE), List.of(toolbar.getVisibility(), footer.getVisibility()));
    }

    @Test
    public void backClosesThePageBrowserThenTheReader() {
        host = new ReaderHost(tmp.getRoot(), "Next", "PageBrowser");
        open();
        toolbarItem("Next").performClick();
        assertPage(2);
        // The toolbar item for the PageBrowser name is labelled Pages.
        toolbarItem("Pages").performClick();
        ReaderHost.waitFor(() -> reader.getSupportFragmentManager().findFragmentById(R.id.pageBrowser_container) != null);

        // The first Back only removes the page browser fragment: the reader stays on page 2 and
        // sends no closeReader event.
        toolbarItem("Back").performClick();
        ReaderHost.waitFor(() -> reader.getSupportFragmentManager().findFragmentById(R.id.pageBrowser_container) == null);
        assertFalse(reader.isFinishing());
        assertPage(2);
        assertNull(host.event("closeReader"));
        // The second Back finishes the reader; its closeReader, with isMetering false, is checked
        // only once the lifecycle reaches destroy.
        toolbarItem("Back").performClick();
        assertTrue(reader.isFinishing());
        controller.pause().stop().destroy();
        assertEquals(Map.of("isMetering", false, "editionguid", SampleEdition.EDITION_GUID), host.event("closeReader"));
    }

    /** As when the system restores the reader in a new process, before any openReader call. */
    @Test
    public void withNoToolbarThemeTheReaderStillOpens() {
        host = new ReaderHost(tmp.getRoot(), "Next");
        ReaderPluginLauncher.toolbarTheme = null;
        open();
        toolbarItem("Next").performClick();
        assertPage(2);
    }

    @Test
    public void aPublicationWithNoEditionsOffersNoDownloadAndStillReportsTheClose() throws Exception {
        host = new ReaderHost(tmp.getRoot());
        // Replaces the publication's edition list, under the folder the host was given, with one
        // that has no editions.
        FileUtils.writeStringToFile(new File(tmp.getRoot(), "publication/" + SampleEdition.PUB_GUID + "/editions/list"),
                "{\"id\":\"" + SampleEdition.PUB_GUID + "\",\"editions\":[]}", StandardCharsets.UTF_8);
        ReaderPluginLauncher.shouldShowDownloadOnReadDialogue = true;
        // Built straight from createReaderIntent with a null second argument, not through the
        // host's open helper.
        controller = Robolectric.buildActivity(FlutterReaderContainerActivity.class, ReaderManager.getInstance()
                .createReaderIntent(RuntimeEnvironment.getApplication(), null, new ContentOptions())).setup();
        reader = controller.get();
        // The progress bar going away marks the end of loading; the download dialogue, though
        // enabled, stays hidden with no edition to offer.
        ReaderHost.waitFor(() -> reader.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals(View.GONE, reader.findViewById(R.id.downloadEditionDialog).getVisibility());
        reader.finish();
        controller.pause().stop().destroy();
        Map<String, Object> closed = host.event("closeReader");
        // Arrays.asList is used because List.of rejects null elements; the close reports no
        // metering and no edition GUID.
        assertEquals(Arrays.asList(false, null), Arrays.asList(closed.get("isMetering"), closed.get("editionguid")));
    }

    /**
     * A tap (both spans 0), else a two-finger pinch from one span to the other, then a second of the
     * screen's time so the tap is confirmed and the bars' animations end.
     */
    private static void gesture(View view, float fromSpan, float toSpan) {
        long start = SystemClock.uptimeMillis();
        int pointers = fromSpan == 0 ? 1 : 2;
        // Pointer index 1 shifted into the action's index bits, so POINTER_DOWN and POINTER_UP
        // refer to the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(view, start, start, MotionEvent.ACTION_DOWN, 1, fromSpan);
        if (pointers == 2) {
            touch(view, start, start, MotionEvent.ACTION_POINTER_DOWN | second, 2, fromSpan);
            // Five moves, 20 ms apart, step the span evenly: from 200 to 600 they give 280, 360,
            // 440, 520 and 600.
            for (int step = 1; step <= 5; step++) {
                touch(view, start, start + step * 20, MotionEvent.ACTION_MOVE, 2, fromSpan + (toSpan - fromSpan) * step / 5);
            }
            // The second finger lifts at 120 ms and the first at 140 ms, both at the final span.
            touch(view, start, start + 120, MotionEvent.ACTION_POINTER_UP | second, 2, toSpan);
        }
        touch(view, start, start + 140, MotionEvent.ACTION_UP, 1, toSpan);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void touch(View view, long downTime, long time, int action, int pointers, float span) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Finger 0 sits half a span left of x 400 and finger 1 half a span right, so their
            // distance is the span: span 600 puts them at 100 and 700.
            coords[i].x = 400 + (i == 0 ? -span : span) / 2;
            coords[i].y = 400;
        }
        // The trailing arguments are meta state, button state, x and y precision of 1, device id,
        // edge flags, source and flags; the event goes straight to the view.
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, time, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private void open() {
        controller = host.open(new ContentOptions());
        reader = controller.get();
    }

    /** Finished, and once the system destroys it the host hears closeReader with isMetering. */
    private void assertClosedWithMetering() {
        ReaderHost.waitFor(reader::isFinishing);
        controller.pause().stop().destroy();
        assertEquals(Map.of("isMetering", true, "editionguid", SampleEdition.EDITION_GUID), host.event("closeReader"));
    }

    private void assertPage(int pageNum) {
        // Both the current page number and the footer text must reach the value; the footer total
        // is 5 for this edition.
        ReaderHost.waitFor(() -> ((BaseReaderPage) reader.mReaderFragment.getCurrentPage()).getPageNum() == pageNum);
        ReaderHost.waitFor(() -> (pageNum + " / 5").equals(((TextView) reader.findViewById(R.id.footerPageNumber)).getText().toString()));
    }

    private View toolbarItem(String label) {
        return ReaderHost.toolbarItem(reader, label);
    }

    /**
     * Walks nested groups depth first, collecting the text of every TextView in child order and
     * skipping other views.
     */
    private static List<String> labels(ViewGroup group) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup) labels.addAll(labels((ViewGroup) child));
            else if (child instanceof TextView) labels.add(((TextView) child).getText().toString());
        }
        return labels;
    }
}
