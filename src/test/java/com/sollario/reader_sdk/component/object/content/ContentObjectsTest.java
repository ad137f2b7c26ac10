/*
 * Unit tests that build page lists in memory and check two things. One is how PageGroups reports
 * its first and last pages through dual-page mode, reversal and regrouping. The other is equals
 * and hashCode of PageGroup and PopupContentObject.
 */
package com.sollario.reader_sdk.component.object.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Page groups as the reader builds, reverses and regroups them, and the equality of groups and
 * articles.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentObjectsTest {

    /**
     * Builds new pages numbered 1 to count with ids "p1", "p2" and so on; each call returns fresh
     * objects.
     */
    private static List<BaseReaderPage> pages(int count) {
        List<BaseReaderPage> pages = new ArrayList<>();
        for (int i = 1; i <= count; i++) {
            ReaderPage page = new ReaderPage();
            page.setId("p" + i);
            page.pageNum = i;
            pages.add(page);
        }
        return pages;
    }

    private static PopupContentObject article(String id, String body) {
        PopupContentObject article = new PopupContentObject();
        article.setId(id);
        article.setBody(body);
        return article;
    }

    @Test
    public void firstAndLastPageFollowTheOrderAfterReversingAndRegrouping() {
        PageGroups groups = new PageGroups(pages(6));
        // Dual-page mode is on before reversing, so the groups are pairs of pages.
        groups.setDualPageMode(true);
        groups.reversePages();
        // regrouping the held list, as the reader does on rotation, keeps it reversed
        groups.update(groups.getPageList(), false, false);
        // After reversing and regrouping, the first page is still page 1.
        assertEquals(1, groups.getFirstPage().getPageNum());
        assertTrue(groups.isFirstPage(groups.getPageByPnum(1)));

        // A second reversal still reports page 1 as first and page 6 as last.
        groups.reversePages();
        assertEquals(1, groups.getFirstPage().getPageNum());
        assertTrue(groups.isLastPage(groups.getPageByPnum(6)));

        groups.reversePages();
        // Regroups from a fresh, unreversed list with the first flag set; page 6 stays last and
        // page 1 first.
        groups.update(pages(6), true, false);
        assertEquals(6, groups.getLastPage().getPageNum());
        assertTrue(groups.isFirstPage(groups.getPageByPnum(1)));
    }

    @Test
    public void groupsAndArticlesEqualEachOtherBothWaysWithEqualHashes() {
        List<BaseReaderPage> pages = pages(2);
        PageGroup spread = new PageGroup(pages.get(0), pages.get(1));
        PageGroup left = new PageGroup(pages.get(0));
        // A spread and a single page differ, and a group of null differs from a spread.
        assertFalse(spread.equals(left));
        assertFalse(spread.equals(new PageGroup(null)));
        // The one-argument constructor equals the two-argument one with false, and their hashes
        // match too.
        assertEquals(left, new PageGroup(pages.get(0), false));
        assertEquals(left.hashCode(), new PageGroup(pages.get(0), false).hashCode());

        PopupContentObject article = article("a1", "Text");
        // Articles with the same id but different bodies are unequal, so the body takes part in
        // equality; a null body differs from text.
        assertNotEquals(article, article("a1", "Other text"));
        assertNotEquals(article("a1", null), article);
        assertEquals(article("a1", "Text"), article);
        assertEquals(article("a1", "Text").hashCode(), article.hashCode());
    }
}
