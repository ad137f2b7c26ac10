package com.sollario.reader_sdk.fragment.content;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.adapter.BaseRecyclerViewAdapter;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.object.config.PSConfigGenericViewSettings;
import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.component.viewholders.BaseRecyclerViewVH;
import com.sollario.reader_sdk.fragment.ActionContentFragment;

import java.util.List;

/**
 * A list of contents in a RecyclerView, with a "none available" text when it is empty. A long
 * press starts editing: taps then toggle the selection, the remove button hands the selection to
 * actOnSelection, and editing ends when nothing is left selected. OPEN_BOOKMARK for an item of
 * this list opens it through the bookmark manager.
 */
public abstract class RecycledContentFragment<T extends IContent, VH extends BaseRecyclerViewVH> extends ActionContentFragment<T> {

    protected BaseRecyclerViewAdapter<T, VH> mAdapter;
    protected View.OnClickListener mItemClickListener;
    protected boolean isEditing = false;

    protected RecyclerView mRecyclerView;
    protected View mNoneAvailable;
    protected View mRemoveSelected;

    protected abstract BaseRecyclerViewAdapter<T, VH> getAdapter();

    /**
     * Sets mItemClickListener (and any other listener the adapter takes) before getAdapter runs.
     */
    protected void setupAdapterListeners() {
    }

    protected @Nullable PSConfigGenericViewSettings getSettings() {
        return null;
    }

    /**
     * Without "arg_page_type" the list is not limited to one page type.
     */
    @Override
    public void setupArguments(Bundle args) {
        super.setupArguments(args);
        mPageType = args != null ? args.getString("arg_page_type") : null;
    }

    @Override
    public void setupComponents() {
        super.setupComponents();
        setupAdapterListeners();
        final View.OnClickListener itemClickListener = mItemClickListener;
        if (itemClickListener != null) {
            // A tap may change the selection, so the editing state is refreshed after it.
            mItemClickListener = v -> {
                itemClickListener.onClick(v);
                updateEditingState();
            };
        }
        mAdapter = getAdapter();
    }

    @Override
    public void setupViews(View view) {
        super.setupViews(view);
        mRecyclerView = view.findViewById(R.id.savedContentList);
        mNoneAvailable = view.findViewById(R.id.noneAvailable);
        mRemoveSelected = view.findViewById(R.id.removeSelected);

        if (mRecyclerView != null) {
            mRecyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
            mRecyclerView.setAdapter(mAdapter);
        }
        if (mRemoveSelected != null) {
            mRemoveSelected.setOnClickListener(v -> {
                if (mAdapter != null) {
                    actOnSelection(mAdapter.getSelectedItems());
                }
            });
        }
        updateItems();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            loadContent();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the adapter's list (null gives an empty list) on the main thread.
     */
    public void setContents(List<T> contents) {
        runOnUiThread(() -> {
            if (mAdapter != null) {
                mAdapter.setList(contents);
            }
        });
    }

    /**
     * Redraws the list and shows the "none available" text when it is empty.
     */
    public void updateItems() {
        runOnUiThread(() -> {
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
            if (mNoneAvailable != null) {
                boolean empty = mAdapter == null || mAdapter.getItemCount() == 0;
                mNoneAvailable.setVisibility(empty ? View.VISIBLE : View.GONE);
            }
            updateEditingState();
        });
    }

    /**
     * Ends editing; subclasses act on the items and cancel the selection.
     */
    public void actOnSelection(List<T> selectedItems) {
        isEditing = false;
        updateEditingState();
    }

    @Override
    public boolean handleAction(Action a) {
        if (a != null && a.getName() != null) {
            switch (a.getName()) {
                case LONG_PRESS_BOOKMARK:
                    // Sent by a long press that has just started editing: selects the pressed item.
                    if (isEditing) {
                        int position = findPosition(a.getParam(Action.ActionParam.POPUP_ID));
                        if (position > -1) {
                            if (!mAdapter.isSelected(position)) {
                                mAdapter.selectItem(position);
                            }
                            updateEditingState();
                            return true;
                        }
                    }
                    break;
                case OPEN_BOOKMARK:
                    Object pageId = a.getParam(Action.ActionParam.BOOKMARK);
                    Object editionGuid = a.getParam(Action.ActionParam.EDITION_GUID);
                    Object pageType = a.getParam(Action.ActionParam.PAGE_TYPE);
                    // Only the shown list holding the item opens it, so one tap opens one reader.
                    if (usableAndResumed() && getUserVisibleHint() && findPosition(pageId) > -1
                            && getActivity() instanceof AppCompatActivity) {
                        mReaderManager.getBookmarkManager().openBookmarkedPage((AppCompatActivity) getActivity(),
                                (String) pageId, editionGuid instanceof String ? (String) editionGuid : null,
                                pageType instanceof String ? (String) pageType : null);
                        return true;
                    }
                    break;
            }
        }
        return super.handleAction(a);
    }

    /**
     * Leaves editing once nothing is selected; the remove button shows only while editing.
     */
    protected void updateEditingState() {
        if (isEditing && mAdapter != null && mAdapter.getSelectedItems().isEmpty()) {
            isEditing = false;
        }
        if (mRemoveSelected != null) {
            mRemoveSelected.setVisibility(isEditing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Position of the item with the given id, or -1.
     */
    protected int findPosition(Object id) {
        if (id instanceof String && mAdapter != null) {
            List<T> list = mAdapter.getList();
            for (int i = 0; i < list.size(); i++) {
                T item = list.get(i);
                if (item != null && id.equals(item.getId())) {
                    return i;
                }
            }
        }
        return -1;
    }

    private void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mUIHandler.post(runnable);
        }
    }
}
