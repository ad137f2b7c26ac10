/*
 * Lists pages saved as downloads under tab number 1 and lets the user delete them. loadContent
 * asks the content manager for downloaded pages from the database and fills the list when the
 * listener delivers them. Deletions go through the bookmark manager with no edition and a false
 * flag. The displayed list is then edited locally instead of being reloaded.
 */
package com.sollario.reader_sdk.fragment.popups;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.adapter.BaseRecyclerViewAdapter;
import com.sollario.reader_sdk.adapter.bookmarks.PSDownloadsListAdapter;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.component.viewholders.BookmarkVH;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PSDownloadedPagesFragment extends PSDownloadedFragment<IContent, BookmarkVH> {
    private static final String TAG = "PS_" + PSDownloadedPagesFragment.class.getSimpleName();

    public static PSDownloadedFragment newInstance(IContent content) {
        Bundle args = new Bundle();
        // The content is cast to Parcelable, so a non-Parcelable content type throws
        // ClassCastException here; null is stored as null.
        args.putParcelable("arg_content", (Parcelable) content);
        PSDownloadedFragment<IContent, BookmarkVH> fragment = new PSDownloadedPagesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected BaseRecyclerViewAdapter<IContent, BookmarkVH> getAdapter() {
        return new PSDownloadsListAdapter(mItemClickListener, mItemLongClickListener);
    }

    @Override
    public void setupViews(View contentView) {
        super.setupViews(contentView);
        try {
            // Replaces the empty-state text only when that view is a TextView, so other empty
            // views keep whatever they already show.
            if (mNoneAvailable instanceof TextView) {
                String noSavedPagesText = getString(R.string.no_saved_content);
                ((TextView) mNoneAvailable).setText(noSavedPagesText);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This tab number is matched against the TAB_NUM param in handleAction, so remove-all
        // actions meant for other tabs leave this list alone.
        mTabNum = 1;
    }

    @Override
    public void loadContent() {
        try {
            IContentManager.IContentListListener<List<? extends BaseReaderPage>> listener = new IContentManager.IContentListListener<List<? extends BaseReaderPage>>() {
                @Override
                public void deliverContent(List<? extends BaseReaderPage> list) {
                    // Each delivery replaces the whole displayed list with the pages returned.
                    setContents(convertPageToIContent(list));
                    updateItems();
                }

                @Override
                public void failed(ContentException e) {
                    // A failed load is only logged and leaves the current list as it was.
                    Log.e(TAG, "failed: ", e);
                }
            };
            ContentOptions options = new ContentOptions();
            options.downloaded = true;
            mReaderManager.getContentManager().getPageListFromDb("", options, listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean handleAction(Action a) {
        if (a != null) {
            Action.ActionName actionName = a.getName();
            HashMap<Action.ActionParam, Object> params = a.getParams();

            switch (actionName) {
                case REMOVE_ALL_BOOKMARKS:
                case REMOVE_ALL_BOOKMARKS_FOR_EDITION:
                    Object tabObj = params.get(Action.ActionParam.TAB_NUM);
                    // The list is cleared only when TAB_NUM is an Integer equal to mTabNum, for
                    // example 1. An action for another tab, or one without the param, is still
                    // consumed and returns true but removes nothing.
                    if (tabObj instanceof Integer && ((Integer) tabObj).intValue() == mTabNum) {
                        mReaderManager.getBookmarkManager().removeBookmarks(mAdapter.getItems(), null, false);
                        // The list is emptied locally after removal, since no reload follows.
                        setContents(new ArrayList<>());
                        updateItems();
                        if (mAdapter != null) {
                            mAdapter.cancelSelections();
                        }
                    }
                    Log.d(TAG, "Action: " + actionName.toString());
                    return true;
            }
        }
        return super.handleAction(a);
    }

    @Override
    public void actOnSelection(List<IContent> selectedItems) {
        super.actOnSelection(selectedItems);
        if (selectedItems != null) {
            try {
                //Remove items from library
                List<IContent> savedPages = mAdapter.getList();
                mReaderManager.getBookmarkManager().removeBookmarks(selectedItems, null, false);
                //Update items on screen
                for (IContent p : selectedItems) {
                    // remove drops the first element equal to p; an item not present is skipped.
                    savedPages.remove(p);
                }
                setContents(savedPages);
                updateItems();

                //Cancel selection indicator
                if (mAdapter != null) {
                    mAdapter.cancelSelections();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean decrypt() {
        return true;
    }
}
