package com.sollario.reader_sdk.adapter;

import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.sollario.reader_sdk.fragment.BaseContentFragment;
import com.sollario.reader_sdk.util.PSUtils;

/**
 * Layer inbetween {@link androidx.fragment.app.FragmentStatePagerAdapter} which allows us to
 * reference {@link BaseContentFragment}s
 */
public abstract class FragmentPagerAdapter extends FragmentStatePagerAdapter {

    private static final String TAG = "PS_" + FragmentPagerAdapter.class.getSimpleName();

    private FragmentManager fragmentManager;
    private SparseArray<Fragment> fragments;

    protected final SparseArray<String> fragmentIds = new SparseArray<>();

    public FragmentPagerAdapter(FragmentManager fm){
        // Only the fragment of the current page is moved to the resumed state; the other attached
        // pages stop at started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.fragmentManager = fm;
        fragments = new SparseArray<>();
    }

    /**
     * Make the fragment which will be used to represent the page
     * @param position The page's position in the collection
     * @return the fragment for this position
     */
    public abstract Fragment makeFragment(int position);

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Forgets the cached fragment so the next getItem for this position builds a fresh one
        // through makeFragment.
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        // Counts cached fragments, not data items; BasePagerAdapter overrides this to use its
        // contents list.
        return (fragments != null)? fragments.size() : 0;
    }

    /**
     * Get the fragment ONLY if it exists in the adapter
     * @param position the fragment's position in the collection
     * @return can return null if fragment at this position is not available
     */
    public Fragment getExistingFragment(int position) {
        return (!isInRange(position))? null : fragments.get(position);
    }

    @Override
    public Fragment getItem(int position) {
        // Reuses the cached fragment, otherwise creates one and caches it. A null from
        // makeFragment is cached too, so isInRange is then true while this still returns null and
        // makeFragment is called again.
        Fragment frag = getExistingFragment(position);
        if (frag == null) {
            frag = makeFragment(position);
            fragments.put(position, frag);
        }
        return frag;
    }

    /**
     * Checks whether or not a fragment exists at this position.
     * @param position the item's position
     * @return true if there exists a fragment for the current position
     */
    public boolean isInRange(int position) {
        // indexOfKey returns a negative value when the position has no entry.
        return (fragments != null && fragments.indexOfKey(position) > -1);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Only the fragment's root view matches; every object handed in is cast to Fragment.
        return (((Fragment)object).getView() == view);
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        // Any exception from restoring saved state is swallowed and only printed in debug builds.
        try {
            super.restoreState(state,loader);
        } catch (Exception e) {
            if(PSUtils.isDebug())
            e.printStackTrace();
        }
    }

    /**
     * Gets all current fragment instances in the adapter. You should NOT adjust this array directly
     * @return the array of content fragments
     */
    public SparseArray<Fragment> getFragments() {
        return fragments;
    }

    @Override
    public int getItemPosition(Object object) {
        int index;
        String identifier;

        if(object instanceof BaseContentFragment){
            identifier = ((BaseContentFragment)object).getContentId();
            // The position (key) whose id in fragmentIds equals the fragment's content id is the
            // item's new position.
            index = -1;
            for (int i = 0; i < fragmentIds.size() && index < 0; i++) {
                if (TextUtils.equals(fragmentIds.valueAt(i), identifier)) index = fragmentIds.keyAt(i);
            }
            // Not found: report POSITION_NONE so the pager drops the item.
            if(index<0) index = POSITION_NONE;
        }else{
            index = super.getItemPosition(object);
            identifier = "super";
        }

        Log.d(TAG, identifier +", getItemPosition: " + index);
        return index;
    }

    protected boolean checkValidFrag(Fragment f){
        // Hook for subclasses to reject a fragment; every fragment is valid by default.
        return true;
    }
}
