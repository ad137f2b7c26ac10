package com.sollario.reader_sdk.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.sollario.reader_sdk.component.object.content.BaseContent;
import com.sollario.reader_sdk.component.object.content.IContent;

import java.util.List;

/**
 * ContentAdapter which is a wrapper for the basePagerAdapter
 * This class is used to return the fragments for the item.
 * Here, we handle how we return a fragment, some may return a Base Fragment or fragments of type which extend it.
 *
 */
public class PSContentAdapter extends BasePagerAdapter<IContent, List<IContent>> {

    public PSContentAdapter(FragmentManager fm, List<IContent> contents) {
        super(fm, contents);
    }

    @Override
    public Fragment makeFragment(int position) {

        // Stays null when the list is null or empty, or when the position is out of range (the
        // exception is caught), and is passed on as null.
        IContent content = null;

        try{
            // attempt to get the contents list
            List<IContent> list = getContents();

            // Check that the contents is valid and the list size is more than 0
            if (list != null && list.size() > 0) {
                content = list.get(position);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return getNewFragmentInstance(content);
    }

    /**
     * Return a new instance of type Fragment
     *
     *
     * This method should be overridden in the extending class to add custom fragments
     * To access arguments of the base content, look at the setArguments method
     *
     * @param content the content to show, may be null
     * @return the fragment for the content; null by default
     */
    public Fragment getNewFragmentInstance(IContent content){

        // With this default every position yields a null fragment, which getItem caches;
        // subclasses must override to show any pages.
        return null;
    }

    /**
     * Method used by the overriding class to set the arguments for the content to the instance
     * of the custom fragment you may want to extend
     * This allows the data to be used by the custom fragment
     *
     */
    public void setArguments(Fragment fragment, BaseContent content){

    }
}
