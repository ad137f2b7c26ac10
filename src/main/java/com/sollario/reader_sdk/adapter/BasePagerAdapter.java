package com.sollario.reader_sdk.adapter;

import androidx.fragment.app.FragmentManager;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.object.content.IContent;

import java.util.List;

@SuppressWarnings("JavaDoc")
public abstract class BasePagerAdapter<T extends IContent, L extends List<T>> extends   FragmentPagerAdapter {

    /**
     * Static, so every adapter shares the one ReaderManager instance fetched when the class loads.
     */
    protected static ReaderManager mReaderManager = ReaderManager.getInstance();
    protected L mContents;

    public BasePagerAdapter(FragmentManager fm, L contents) {
        super(fm);
        mContents = contents;
        // init() runs inside the constructor, so an override executes before the subclass's own
        // field initialisers. In this constructor mContents is already set when it runs; in the
        // other it is still null.
        init();
    }

    public BasePagerAdapter(FragmentManager fm) {
        super(fm);
        init();
    }

    /**
     * Returns the contents of this adapter
     *
     * @return L List of contents
     */
    public L getContents() {
        return mContents;
    }

    /**
     * Sets the contents of this adapter
     *
     * @param contents List of contents to be viewed
     */
    public void setContents(L contents) {
        mContents = contents;
    }

    /**
     * Returns the number of contents in this adapter
     *
     * @return int Number of content items
     */
    @Override
    public int getCount() {
        // With no contents the count falls back to FragmentPagerAdapter, i.e. the number of
        // fragments currently cached.
        int count = super.getCount();
        if(mContents != null){
            count = mContents.size();
        }
        return count;
    }

    /**
     * This method can be overridden to provide custom behaviour when a ContentAdapter is instantiated
     */
    protected void init(){
        
    }
}
