package com.sollario.reader_sdk.adapter.reader;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.sollario.reader_sdk.adapter.BasePagerAdapter;
import com.sollario.reader_sdk.component.object.content.PageGroup;
import com.sollario.reader_sdk.component.object.content.PageGroups;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.fragment.page.PageFragment;

/**
 * Pager adapter of the reader: one page fragment per page group. fragmentIds holds each position's
 * group id, which getItemPosition matches against the page fragments' content ids.
 */
public abstract class PagesAdapter extends BasePagerAdapter<PageGroup, PageGroups> {

    protected boolean mFitToWidth;
    protected PageFragment.Listener_UniqueIdChecker mUniqueIdChecker;

    public PagesAdapter(FragmentManager fm) {
        super(fm);
    }

    public boolean getFitToWidth() {
        return mFitToWidth;
    }

    public void setFitToWidth(boolean fitToWidth) {
        mFitToWidth = fitToWidth;
    }

    // Neither is kept: page groups say whether they are spreads and fragments load by group id.
    public void setDualPageSpread(boolean dualPageSpread) {
    }

    public void setEdition(ReaderEdition edition) {
    }

    public void setUniqueIdChecker(PageFragment.Listener_UniqueIdChecker uniqueIdChecker) {
        mUniqueIdChecker = uniqueIdChecker;
    }

    /**
     * Takes the groups, records their ids by position and refreshes the pager: a page fragment whose
     * group is gone from its position is replaced. Kept fragments re-apply their view modes when
     * fit-to-width changed.
     */
    public void updateContents(boolean fitToWidthChanged, PageGroups contents) {
        setContents(contents);
        fragmentIds.clear();
        if (contents != null) {
            for (int i = 0; i < contents.size(); i++) {
                fragmentIds.put(i, contents.get(i).getId());
            }
        }
        notifyDataSetChanged();
        if (fitToWidthChanged) {
            for (int i = 0; i < getFragments().size(); i++) {
                Fragment fragment = getFragments().valueAt(i);
                if (fragment instanceof PageFragment) {
                    ((PageFragment) fragment).updateOrientation();
                }
            }
        }
    }

    /**
     * FragmentStatePagerAdapter keeps its fragments by position, so a fragment is kept only where
     * its group stays at the same position; one whose group moved is made again.
     */
    @Override
    public int getItemPosition(Object object) {
        int position = super.getItemPosition(object);
        return position >= 0 && getExistingFragment(position) == object ? position : POSITION_NONE;
    }
}
