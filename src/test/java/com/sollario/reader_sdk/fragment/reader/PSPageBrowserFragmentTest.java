/*
 * Opens the reader on the five-page sample edition, with a PageBrowser toolbar item and a 700 by
 * 1000 dp screen, and drives the page browser. openBrowser taps the navigation bar's "Pages" item,
 * waits until the browser fragment is attached, and waits until its list has laid out all five
 * rows. The tests then read row labels, their bold state, and thumbnails. colour samples the
 * centre pixel of a bitmap drawable to tell the fallback image apart from a real thumbnail.
 */
package com.sollario.reader_sdk.fragment.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sollario.feedapp.activities.FlutterReaderContainerActivity;
import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.adapter.ImageCarouselAdapter;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.testing.ReaderHost;
import com.sollario.testing.SampleEdition;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;

/**
 * The page browser opened from the reader toolbar on the sample edition.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w700dp-h1000dp")
public class PSPageBrowserFragmentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ReaderHost host;
    private FlutterReaderContainerActivity activity;

    @Before
    public void setUp() {
        // "PageBrowser" adds the toolbar item that openBrowser taps.
        host = new ReaderHost(tmp.getRoot(), "PageBrowser");
    }

    @After
    public void tearDown() {
        host.server.stop();
    }

    @Test
    public void toolbarOpensThePagesWithTheCurrentSelectedAndATapGoesToThePage() {
        activity = host.open(new ContentOptions()).get();
        // Moves to page 2 first, so the browser must mark index 1 as current.
        activity.findViewById(R.id.footerNextButton).performClick();
        View footer = activity.findViewById(R.id.navigation_footer_view);
        RecyclerView list = openBrowser();

        assertEquals(5, list.getAdapter().getItemCount());
        for (int i = 0; i < 5; i++) {
            TextView label = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.pageNumber);
            // Labels are zero-padded and one-based; for example, index 0 shows "Page 01".
            assertEquals("Page 0" + (i + 1), label.getText().toString());
            // Only the current page's label (index 1) is bold; a null typeface counts as not bold.
            assertEquals(i == 1, label.getTypeface() != null && label.getTypeface().getStyle() == Typeface.BOLD);
        }
        // The reader footer stays hidden while the browser is open.
        assertTrue(footer.getVisibility() != View.VISIBLE);
        assertNotNull(host.event("pageBrowserOpen"));

        // Row 3 is page 4; tapping it closes the browser and moves the reader there.
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        ReaderHost.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.pageBrowser_container) == null);
        assertEquals(4, reader().getCurrentPage().getPageNum());
        // The footer shows again once the browser is gone.
        ReaderHost.waitFor(() -> footer.getVisibility() == View.VISIBLE);
    }

    @Test
    public void aThumbnailThatIsNotFoundShowsTheFallback() {
        String page3 = SampleEdition.EDITION_GUID + "p3";
        // The thumbnail lives under folders named by the first and second characters of the page
        // id, then the id itself. Deleting it makes page 3's thumbnail not found.
        assertTrue(new File(tmp.getRoot(), page3.charAt(0) + "/" + page3.charAt(1) + "/" + page3 + "/page.jpg").delete());
        activity = host.open(new ContentOptions()).get();
        RecyclerView list = openBrowser();
        // Index 2 is page 3, whose file was deleted; index 1 still has its thumbnail.
        ImageView missing = list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.imageView);
        ImageView found = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.imageView);
        // Polls until the fallback image is drawn; its centre pixel equals this colour.
        ReaderHost.waitFor(() -> colour(missing.getDrawable()) == 0xFFBDBDBD);
        // the others show their thumbnail
        ReaderHost.waitFor(() -> found.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void pageNumbersSwitchedOffThenOnShowAgain() {
        activity = host.open(new ContentOptions()).get();
        RecyclerView list = openBrowser();
        ImageCarouselAdapter adapter = (ImageCarouselAdapter) list.getAdapter();
        // Switches the labels off and then on again, waiting after each change until the list has
        // no pending layout or adapter updates.
        for (boolean show : new boolean[]{false, true}) {
            adapter.setShowPageNumbers(show);
            adapter.notifyDataSetChanged();
            ReaderHost.waitFor(() -> !list.isLayoutRequested() && !list.hasPendingAdapterUpdates());
        }
        for (int i = 0; i < 5; i++) {
            // After switching back on, each of the five labels must be visible.
            View label = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.pageNumber);
            assertEquals(View.VISIBLE, label.getVisibility());
        }
    }

    private RecyclerView openBrowser() {
        ArrayList<View> found = new ArrayList<>();
        // The browser's toolbar item is found by its "Pages" text, and the first match is tapped.
        activity.findViewById(R.id.navigationBar).findViewsWithText(found, "Pages", View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        ReaderHost.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.pageBrowser_container) != null);
        RecyclerView list = activity.findViewById(R.id.pageBrowserList);
        // Five laid-out rows mean every findViewHolderForAdapterPosition call in the tests returns
        // a holder.
        ReaderHost.waitFor(() -> list.getChildCount() == 5);
        return list;
    }

    private PSPopupsReader reader() {
        // The reader fragment is found by the tag the container adds it under.
        return (PSPopupsReader) activity.getSupportFragmentManager().findFragmentByTag("arg_reader_fragment");
    }

    private static int colour(Drawable drawable) {
        // A drawable that is missing or not a bitmap gives 0, which never equals the fallback
        // colour, so waiting on it keeps polling.
        Bitmap bitmap = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
        return bitmap != null ? bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) : 0;
    }
}
