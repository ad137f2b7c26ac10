/*
 * Lists saved reader pages and turns taps on them into reader actions. setupAdapterListeners
 * builds the click and long-click listeners, which read each item and its position from view tags;
 * the isEditing flag, shared with the base class, decides whether a tap opens an item or changes
 * the selection. convertPageToIContent turns page lists into the list's item type.
 */
package com.sollario.reader_sdk.fragment.popups;

import android.view.View;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.component.viewholders.BaseRecyclerViewVH;
import com.sollario.reader_sdk.fragment.content.RecycledContentFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of saved pages. Outside editing a tap opens the page (OPEN_BOOKMARK, or OPEN_POPUP for
 * popups); a long press starts editing and selects the item, and taps then toggle the selection.
 * mTabNum identifies the fragment to remove-all actions (their TAB_NUM).
 */
public abstract class PSDownloadedFragment<T extends IContent, VH extends BaseRecyclerViewVH> extends RecycledContentFragment<T, VH> {

    protected int mTabNum = 0;
    /**
     * Built in setupAdapterListeners next to the base class's click listener; null before that.
     */
    protected View.OnLongClickListener mItemLongClickListener;

    @Override
    protected void setupAdapterListeners() {
        mItemClickListener = v -> {
            // Outside editing, the item tag goes to openItem, which ignores anything that is not a
            // BaseReaderPage; while editing, a view without an Integer position tag does nothing.
            if (!isEditing) {
                openItem(v.getTag(R.id.tag_metaItem));
            } else {
                Object position = v.getTag(R.id.tag_metaPosition);
                if (position instanceof Integer) {
                    mAdapter.selectItem((Integer) position);
                }
            }
        };

        mItemLongClickListener = v -> {
            Object position = v.getTag(R.id.tag_metaPosition);
            if (position instanceof Integer) {
                isEditing = true;
                // The check means a long press on an already selected item leaves it selected
                // instead of passing it to selectItem again.
                if (!mAdapter.isSelected((Integer) position)) {
                    mAdapter.selectItem((Integer) position);
                }
                updateEditingState();
                // Returning true consumes the long press so no click follows; without a position
                // tag it returns false and the press is left to the view.
                return true;
            }
            return false;
        };
    }

    protected void openItem(Object item) {
        if (item instanceof BaseReaderPage) {
            BaseReaderPage page = (BaseReaderPage) item;
            Action action = new Action();
            // Only page type "normal" opens as a bookmark; every other type, null included, opens
            // as a popup with the page id as POPUP_ID.
            if ("normal".equals(page.getPageType())) {
                action.setName(Action.ActionName.OPEN_BOOKMARK);
            } else {
                action.setName(Action.ActionName.OPEN_POPUP);
                action.addParam(Action.ActionParam.POPUP_ID, page.getId());
            }
            // Both kinds carry the same bookmark id, page type, edition guid and page number.
            action.addParam(Action.ActionParam.BOOKMARK, page.getId());
            action.addParam(Action.ActionParam.PAGE_TYPE, page.getPageType());
            action.addParam(Action.ActionParam.EDITION_GUID, page.getEditionGuid());
            action.addParam(Action.ActionParam.PAGE_NUM, page.getPageNum());
            mReaderManager.getActionManager().notify(action);
        }
    }

    /**
     * The pages as list items; null gives an empty list.
     */
    @SuppressWarnings("unchecked")
    protected List<T> convertPageToIContent(List<? extends BaseReaderPage> list) {
        List<T> contents = new ArrayList<>();
        if (list != null) {
            for (BaseReaderPage page : list) {
                // Pages are added as they are, in order, with no conversion.
                contents.add((T) page);
            }
        }
        return contents;
    }

    @Override
    public int getLayout() {
        return R.layout.pspopups_saved_fragment;
    }
}
