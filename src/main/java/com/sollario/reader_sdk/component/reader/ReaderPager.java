package com.sollario.reader_sdk.component.reader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * The reader's pager. Page swiping can be switched off (while a page is zoomed, for example);
 * setCurrentItem still moves it.
 */
public class ReaderPager extends ViewPager {

    private boolean mPageSwipeEnabled = true;

    public ReaderPager(Context context) {
        super(context);
    }

    public ReaderPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void enablePageSwipe(boolean enablePageSwipe) {
        mPageSwipeEnabled = enablePageSwipe;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mPageSwipeEnabled && super.onInterceptTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mPageSwipeEnabled && super.onTouchEvent(ev);
    }
}
