/*
 * Shows the reader's bookmarked pages in a recycled list and turns taps into reader actions.
 * newInstance stores the content id and, for an edition, hands the edition object over through the
 * courier manager. setupArguments reads that object back into mEdition, which scopes later
 * removals. loadContent observes bookmark LiveData filtered by page type, and also by edition when
 * mContentId is set; each emission replaces the displayed contents. A tap opens a bookmark or
 * selects a row depending on edit mode, a long press enters edit mode, and deletions go through
 * the bookmark manager.
 */
package com.sollario.reader_sdk.fragment.popups;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.adapter.BaseRecyclerViewAdapter;
import com.sollario.reader_sdk.adapter.bookmarks.PSBookmarksListAdapter;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.object.config.PSConfigGenericViewSettings;
import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.object.content.ReaderPage;
import com.sollario.reader_sdk.component.object.viewmodel.BookmarksViewModel;
import com.sollario.reader_sdk.component.object.viewmodel.BookmarksViewModelFactory;
import com.sollario.reader_sdk.component.viewholders.BookmarkVH;
import com.sollario.reader_sdk.fragment.content.RecycledContentFragment;

import java.util.ArrayList;
import java.util.List;

public class PSBookmarksFragment extends RecycledContentFragment<IContent, BookmarkVH> {
    private static final String TAG = "PS_" + PSBookmarksFragment.class.getSimpleName();

    protected ReaderEdition mEdition;
    protected View.OnLongClickListener mItemLongClickListener;
    private BookmarksViewModel mBookmarksVM;

    /**
     * Null content gives a fragment with an empty argument bundle. mReaderManager is read from a
     * static context here, so it must be set before this factory runs. The edition is passed only
     * when a courier manager exists, keyed by its edition GUID.
     */
    public static PSBookmarksFragment newInstance(IContent content) {
        Bundle args = new Bundle();
        if (content != null) {
            args.putString("arg_contentId", content.getId());
            if (content instanceof ReaderEdition) {
                if (mReaderManager.getCourierManager() != null) {
                    ReaderEdition edition = (ReaderEdition) content;
                    String key = edition.getEditionGuid();
                    mReaderManager.getCourierManager().passObjectViaBundle(args, edition, key);
                }
            }
        }
        PSBookmarksFragment fragment = new PSBookmarksFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void setupArguments(Bundle args) {
        super.setupArguments(args);
        if (args != null) {
            try {
                if (mReaderManager.getCourierManager() != null) {
                    // If the bundle holds no edition, mEdition stays null, and removals then run
                    // with a null edition. Exceptions are printed and otherwise ignored.
                    Object editionObj = mReaderManager.getCourierManager().obtainObjectFromBundle(args);
                    if (editionObj instanceof ReaderEdition) {
                        mEdition = (ReaderEdition) editionObj;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void setupAdapterListeners() {
        try {
            // Outside edit mode, a page of type "normal" opens as a bookmark. Any other page type
            // opens as a popup with the bookmark id as POPUP_ID. Both cases then carry the same
            // id, page type, edition GUID and page number params.
            mItemClickListener = v -> {
                if (!isEditing) {
                    Object item = v.getTag(R.id.tag_metaItem);
                    if (item instanceof ReaderPage) {
                        ReaderPage bookmark = (ReaderPage) item;
                        Action openBookmarkAction = new Action();
                        if ("normal".equals(bookmark.getPageType())) {
                            openBookmarkAction.setName(Action.ActionName.OPEN_BOOKMARK);
                        } else {
                            openBookmarkAction.setName(Action.ActionName.OPEN_POPUP);
                            openBookmarkAction.addParam(Action.ActionParam.POPUP_ID, bookmark.getId());
                        }
                        openBookmarkAction.addParam(Action.ActionParam.BOOKMARK, bookmark.getId());
                        openBookmarkAction.addParam(Action.ActionParam.PAGE_TYPE, bookmark.getPageType());
                        openBookmarkAction.addParam(Action.ActionParam.EDITION_GUID, bookmark.getEditionGuid());
                        openBookmarkAction.addParam(Action.ActionParam.PAGE_NUM, bookmark.getPageNum());
                        mReaderManager.getActionManager().notify(openBookmarkAction);
                    }
                } else {
                    // In edit mode, a tap selects the row at its stored position tag; a tag that
                    // is not an Integer is ignored.
                    Object position = v.getTag(R.id.tag_metaPosition);
                    if (position instanceof Integer) {
                        mAdapter.selectItem((int) position);
                    }
                }
            };

            mItemLongClickListener = v -> {
                // Edit mode is switched on before the item is checked, so a long press on a view
                // without a ReaderPage tag still enters edit mode but returns false.
                isEditing = true;
                Object item = v.getTag(R.id.tag_metaItem);
                Action action;
                if (item instanceof ReaderPage) {
                    ReaderPage bookmark = (ReaderPage) item;
                    action = new Action();
                    action.setName(Action.ActionName.LONG_PRESS_BOOKMARK);
                    // The bookmark id is sent under POPUP_ID for every long-pressed page, whatever
                    // its type.
                    action.addParam(Action.ActionParam.POPUP_ID, bookmark.getId());
                    mReaderManager.getActionManager().notify(action);
                    return true;
                }
                return false;
            };
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setupComponents() {
        super.setupComponents();
    }

    @Override
    protected @Nullable PSConfigGenericViewSettings getSettings() {
        try {
            // Any missing link in this config chain throws and is caught, so callers must handle a
            // null result.
            return mReaderManager.getConfigManager().getConfig().getBookmarks().getSettings();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void loadContent() {
        if (usable()) {
            BookmarksViewModelFactory factory = new BookmarksViewModelFactory(mReaderManager.getApplicationContext(), mReaderManager.getContentManager());
            // The cast requires the host activity to be an AppCompatActivity; any other host
            // throws here, outside the try block below.
            mBookmarksVM = BookmarksViewModel.create((AppCompatActivity) getActivity(), factory);

            // Each emission replaces the whole list. An empty emission becomes null contents,
            // because convertPageToIContent returns null for empty input.
            Observer<List<ReaderPage>> observer = list -> {
                try {
                    setContents(convertPageToIContent(list));
                    updateItems();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            };

            try {
                if (TextUtils.isEmpty(mContentId)) {
                    // With no content id, bookmarks of this page type from all editions are shown.
                    // Delivery follows this fragment's lifecycle as owner.
                    mBookmarksVM.getLiveBookmarksForPageType(mPageType)
                            .observe(PSBookmarksFragment.this, observer);
                } else {
                    mBookmarksVM.getLiveBookmarksForEdition(mContentId, mPageType)
                            .observe(PSBookmarksFragment.this, observer);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Keeps only ReaderPage entries, in order. Null or empty input returns null rather than an
     * empty list, so callers must check for null.
     */
    protected List<ReaderPage> convertIContentToPage(List<IContent> list) {
        try {
            if (list != null && list.size() > 0) {
                ArrayList<ReaderPage> contentList = new ArrayList<>();
                for (Object content : list) {
                    if (content instanceof ReaderPage) {
                        contentList.add((ReaderPage) content);
                    }
                }
                return contentList;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Mirrors convertIContentToPage in the other direction, with the same null result for null or
     * empty input.
     */
    protected List<IContent> convertPageToIContent(List<ReaderPage> list) {
        try {
            if (list != null && list.size() > 0) {
                ArrayList<IContent> contentList = new ArrayList<>();
                for (Object content : list) {
                    if (content instanceof IContent) {
                        contentList.add((IContent) content);
                    }
                }
                return contentList;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected BaseRecyclerViewAdapter<IContent, BookmarkVH> getAdapter() {
        // The listeners are captured when the adapter is built, so if setupAdapterListeners has
        // not run yet, the adapter receives nulls.
        return new PSBookmarksListAdapter(mItemClickListener, mItemLongClickListener);
    }

    @Override
    public boolean handleAction(Action a) {
        if (a != null) {
            Action.ActionName actionName = a.getName();

            switch (actionName) {
                case REMOVE_ALL_BOOKMARKS:
                case REMOVE_ALL_BOOKMARKS_FOR_EDITION:
                    // Both action names remove every item currently in the adapter, scoped to
                    // mEdition, and the action is then consumed. The visible list is not cleared
                    // here.
                    mReaderManager.getBookmarkManager().removeBookmarks(mAdapter.getList(), mEdition, true);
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
            // Only the selected bookmarks are removed; the adapter's own list is left untouched
            // before the selections are cancelled.
            mReaderManager.getBookmarkManager().removeBookmarks(selectedItems, mEdition, true);
        }
        if (mAdapter != null) {
            mAdapter.cancelSelections();
        }
    }


    @Override
    public int getLayout() {
        return R.layout.pspopups_saved_fragment;
    }

    @Override
    public boolean decrypt() {
        return true;
    }

}
