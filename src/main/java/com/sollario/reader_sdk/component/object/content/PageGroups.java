/*
 * Keeps a flat list of reader pages and, as the elements of this list, the page groups built from
 * it. Groups are single pages or two-page spreads depending on dual-page mode. Every rebuild goes
 * through refreshGroups, which clears the groups and calls listToGroups on the held page list;
 * setDualPageMode and update trigger it. Reversal is a pending flag: reversePages sets it, and the
 * next rebuild reverses the held list in place and toggles isReversed, so first and last lookups
 * swap ends. Index lookups return group positions, while getPageByIndex indexes the flat list.
 */
package com.sollario.reader_sdk.component.object.content;

import android.util.Log;

import com.sollario.reader_sdk.util.PSUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PageGroups extends ArrayList<PageGroup> implements Serializable {

    private static final String TAG = "PS_" + PageGroups.class.getSimpleName();

    /**
     * Flat page list the groups are built from. It is held by reference, so a reversal during a
     * rebuild reorders the caller's list too.
     */
    private List<BaseReaderPage> mPageList;
    private boolean mDualPageMode = false;
    /**
     * Set when the next rebuild must reverse the page list; cleared once reversePages(List) has
     * done so.
     */
    private boolean mReverseRequired;
    /**
     * Tracks whether the held list is currently in reversed order; each applied reversal flips it.
     */
    private boolean mReversed;

    /**
     * Construct a PageGroups object of the specified initial capacity.
     *
     * @param initialCapacity The initial capacity of this PageGroups object.
     * @throws IllegalArgumentException If the initial capacity of this PageGroups object is negative.
     */
    public PageGroups(int initialCapacity) {
        // Starts with an empty page list, so a rebuild before setPageList or update yields no
        // groups.
        super(initialCapacity);
        mPageList = new ArrayList<>(initialCapacity);
    }

    /**
     * Copies the group references and the page order into a new list, along with the mode and
     * reversal flags.
     */
    public PageGroups(PageGroups pageGroups) {
        super(pageGroups);
        mPageList = new ArrayList<>(pageGroups.getPageList());
        mDualPageMode = pageGroups.mDualPageMode;
        mReverseRequired = pageGroups.mReverseRequired;
        mReversed = pageGroups.mReversed;
    }

    /**
     * Groups each page singly, because dual mode and the pending-reversal flag are both off at
     * construction.
     */
    public PageGroups(List<BaseReaderPage> pages) {
        mPageList = pages;
        addAll(listToGroups(pages));
    }

    public PageGroups(List<BaseReaderPage> pages, boolean isDualPageMode, boolean reverse) {
        // mReversed is still false here, so a pending reversal is recorded only when reverse is
        // true. setDualPageMode below then rebuilds and applies it to the given list.
        if (reverse != mReversed) {
            mReverseRequired = reverse;
        }

        mPageList = pages;
        setDualPageMode(isDualPageMode);
    }

    /**
     * With reverse true, the given list itself is reversed in place during the rebuild. A list
     * other than the held one is taken as not reversed; the held list keeps its state.
     */
    public void update(List<BaseReaderPage> pages, boolean isDualPageMode, boolean reverse) {
        try {
            if (pages != mPageList) mReversed = false;
            mReverseRequired = reverse;
            mPageList = pages;
            setDualPageMode(isDualPageMode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes reverse as false, so the rebuild keeps the list's current order.
     */
    public void update(List<BaseReaderPage> pages, boolean isDualPageMode) {
        update(pages, isDualPageMode, false);
    }

    /**
     * Keeps the current dual-page mode and, like the two-argument form, applies no reversal.
     */
    public void update(List<BaseReaderPage> pages) {
        update(pages, mDualPageMode);
    }

    /**
     * Finds the first group holding the page, matching by id when the page has one and by page
     * number otherwise. Returns -1 for a null page or when nothing matches.
     */
    public int getIndexForPage(BaseReaderPage readerPage) {
        int result = -1;

        try {
            int groupCount = size();

            if (readerPage != null) {
                for (int i = 0; i < groupCount; i++) {
                    PageGroup pageGroup = get(i);
                    BaseReaderPage readerPageCompare = null;

                    if (pageGroup != null) {
                        String id = readerPage.getId();
                        if (id != null) {
                            readerPageCompare = pageGroup.getPageById(id);
                        } else {
                            readerPageCompare = pageGroup.getPageByPnum(readerPage.getPageNum());
                        }


                        if (readerPageCompare != null) {
                            result = i;
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public int getIndexForPnum(int pnum) {
        int result = -1;

        // First finds the page by number across the groups, then resolves its group through
        // getIndexForPage, which matches by that page's id when it has one.
        BaseReaderPage readerPageCompare = getPageByPnum(pnum);
        if (readerPageCompare != null) {
            try {
                result = getIndexForPage(readerPageCompare);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    public int getIndexForId(String id) {
        int result = -1;

        // Same two-step lookup as getIndexForPnum, starting from the id; a null id finds nothing
        // because each group's getPageById returns null for it.
        BaseReaderPage readerPageCompare = getPageById(id);
        if (readerPageCompare != null) {
            try {
                result = getIndexForPage(readerPageCompare);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Indexes the flat page list, not the groups. In dual mode with 5 pages, index 3 is the fourth
     * page, although it sits in the third group. Out-of-range indexes return null.
     */
    public BaseReaderPage getPageByIndex(int pageIndex) {
        BaseReaderPage result = null;

        try {
            if (mPageList != null && pageIndex >= 0 && pageIndex < mPageList.size()) {
                result = mPageList.get(pageIndex);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public BaseReaderPage getPageByPnum(int pnum) {
        BaseReaderPage result = null;

        try {
            // Scans groups in order and stops at the first match; non-positive numbers never
            // match.
            for (PageGroup group : this) {
                if ((result = group.getPageByPnum(pnum))  != null) {
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public BaseReaderPage getPageById(String id) {
        BaseReaderPage result = null;

        for (PageGroup group : this) {
            result = group.getPageById(id);
            if (result != null) {
                break;
            }
        }

        return result;
    }

    /**
     * Replaces the page with the same id both in its group and in the flat list, keeping the two
     * views in step. Returns the group index, or -1 when no group holds the page.
     */
    public int setPage(BaseReaderPage readerPage) {
        int result = getIndexForPage(readerPage);

        try {
            if (result > -1) {
                PageGroup currentGroup = get(result);
                currentGroup.setPageById(readerPage);
                set(result, currentGroup);

                // Only the first flat-list entry with the same id is replaced.
                int listCount = mPageList.size();
                for (int i = 0; i <= listCount - 1; i++) {
                    BaseReaderPage page = mPageList.get(i);
                    if (readerPage.getId().equals(page.getId())) {
                        mPageList.set(i, readerPage);
                        break;
                    }
                }
            } else {
                if (PSUtils.isDebug()) {
                    Log.e(TAG, "setPage: groupIndex was less than 0");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Builds a new PageGroups using this instance's mode and reversal flags, and refreshGroups
     * copies its elements into this list. A null list yields no groups.
     */
    public PageGroups listToGroups(List<BaseReaderPage> pages) {
        PageGroups pageLinks = null;

        if (pages == null) {
            pageLinks = new PageGroups(0);
        } else {
            int pageCount = pages.size();

            if (mDualPageMode) {
                // Halved only as a capacity hint; 6 pages in dual mode actually yield 4 groups.
                pageCount /= 2;
            }

            pageLinks = new PageGroups(pageCount);

            if (pages.size() > 0) {

                try {
                    // Reversal happens before grouping, so in dual mode the lone first group holds
                    // what was the last page.
                    if (mReverseRequired) {
                        reversePages(pages);
                    }
                    if (mDualPageMode) {
                        // In dual mode the first page stands alone and consecutive pairs follow; 5
                        // pages give [p0], [p1, p2], [p3, p4].
                        pageLinks.add(new PageGroup(pages.get(0)));
                        for (int i = 1; i < pages.size() - 1; i+=2){
                            PageGroup group = new PageGroup(pages.get(i), pages.get(i+1));
                            pageLinks.add(group);
                        }

                        // with an odd page count the last page is already part of a spread
                        if (pages.size() % 2 == 0) {
                            // For 6 pages the loop stops after [p3, p4], leaving p5 as a
                            // right-only group.
                            pageLinks.add(new PageGroup(pages.get(pages.size() - 1), false));
                        }
                    } else {
                        for (BaseReaderPage page : pages) {
                            PageGroup group = new PageGroup(page);
                            pageLinks.add(group);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return pageLinks;
    }

    /**
     * Gives one inner list per non-null group, with its pages in left-to-right order. The inner
     * lists are new, but the pages are shared.
     */
    public List<List<BaseReaderPage>> groupsToList() {
        List<List<BaseReaderPage>> groupList = new ArrayList<>(size());

        try {
            for (PageGroup group : this) {
                if (group != null) {
                    List<BaseReaderPage> list = new ArrayList<>(group.getPageCount());
                    list.addAll(group.getPages());
                    groupList.add(list);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return groupList;
    }

    /**
     * Each call reverses mPageList in place again and rebuilds the groups, so a second call
     * restores the order and clears isReversed.
     */
    public void reversePages() {
        mReverseRequired = true;
        refreshGroups();
    }

    /**
     * Does nothing unless a reversal is pending. It clears the flag after reversing so that a
     * later rebuild does not reverse the list back.
     */
    public void reversePages(List<BaseReaderPage> pages) {
        try {
            if (mReverseRequired) {
                Collections.reverse(pages);
                mReverseRequired = false;
                mReversed = !mReversed;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public List<BaseReaderPage> getPageList() {
        return mPageList;
    }

    public void setPageList(List<BaseReaderPage> pageList) {
        this.mPageList = pageList;
    }

    public boolean isDualPageMode() {
        return mDualPageMode;
    }

    /**
     * Always rebuilds, even when the mode is unchanged, and so also applies any pending reversal.
     */
    public void setDualPageMode(boolean dualPageMode) {
        try {
            mDualPageMode = dualPageMode;
            refreshGroups();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isReversed() {
        return mReversed;
    }

    /**
     * Checks the group at the logical end, which is the first group when the list is reversed.
     * Needs a non-null page and at least one group, since get on an empty list throws
     * IndexOutOfBoundsException.
     */
    public boolean isLastPage(BaseReaderPage page) {
        return get(getLastPageIndex()).isPageId(page.getId());
    }

    public boolean isFirstPage(BaseReaderPage page) {
        return get(getFirstPageIndex()).isPageId(page.getId());
    }

    /**
     * Group positions of the logical first and last groups; with the list reversed, the first page
     * sits in the last group.
     */
    public int getFirstPageIndex() {
        return isReversed() ? size() - 1 : 0;
    }

    public int getLastPageIndex() {
        return isReversed() ? 0 : size() - 1;
    }

    /**
     * Works on the flat list, so in a reversed list of 10 pages the first page is at index 9. An
     * empty list gives index -1, which getPageByIndex turns into null.
     */
    public BaseReaderPage getFirstPage() {
        return getPageByIndex(isReversed() ? getPageCount() - 1 : 0);
    }

    public BaseReaderPage getLastPage() {
        return getPageByIndex(isReversed() ? 0 : getPageCount() - 1);
    }

    public int getPageCount() {
        return mPageList == null ? 0 : mPageList.size();
    }

    /**
     * Clears before adding so the groups reflect the current page list, mode and pending reversal;
     * a null page list leaves no groups.
     */
    public void refreshGroups() {
        try {
            clear();
            addAll(listToGroups(mPageList));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
