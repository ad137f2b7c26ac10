package com.sollario.feedapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollario.feedapp.R;
import com.sollario.feedapp.metering.UserMetering;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.testing.ReaderHost;
import com.sollario.testing.SampleEdition;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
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
    }

    @Test
    public void toolbarAndFooterMovePagesAndTellTheHost() {
        host = new ReaderHost(tmp.getRoot(), "Previous", "Unknown", "Next", "Bookmark");
        open();
        assertEquals(List.of("Back", "Previous", "Next", "Save"), labels(reader.findViewById(R.id.navigationBar)));

        toolbarItem("Next").performClick();
        assertPage(2);
        assertEquals(Map.of("editionDate", "Monday", "pageNumber", "1", "totalPageCount", "5", "pageSection", "News",
                "editionguid", SampleEdition.EDITION_GUID), host.event("nextPageClicked"));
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
        UserMetering.hasMetering = true;
        open();
        assertEquals(SampleEdition.EDITION_GUID, host.event("checkAccess").get("editionguid"));
        assertFalse(reader.isFinishing());
        host.grantAccess = false;
        toolbarItem("Next").performClick();
        assertEquals(List.of(1), host.event("checkAccess").get("pagesViewed"));
        assertClosedWithMetering();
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
        ReaderHost.waitFor(() -> ((BaseReaderPage) reader.mReaderFragment.getCurrentPage()).getPageNum() == pageNum);
        ReaderHost.waitFor(() -> (pageNum + " / 5").equals(((TextView) reader.findViewById(R.id.footerPageNumber)).getText().toString()));
    }

    private View toolbarItem(String label) {
        return ReaderHost.toolbarItem(reader, label);
    }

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
