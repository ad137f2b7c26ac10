package com.sollario.reader_sdk.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.viewholders.BaseRecyclerViewVH;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * RecyclerView adapter over a list of items with a set of selected positions. Every bound item
 * view is tagged with its item (R.id.tag_metaItem) and position (R.id.tag_metaPosition), and is
 * activated while selected.
 */
public abstract class BaseRecyclerViewAdapter<T, VH extends BaseRecyclerViewVH> extends RecyclerView.Adapter<VH> {

    protected View.OnClickListener mItemClickListener;
    protected List<T> mList = new ArrayList<>();
    protected ReaderManager mReaderManager;

    private final TreeSet<Integer> mSelectedPositions = new TreeSet<>();

    public BaseRecyclerViewAdapter() {
        this(null);
    }

    public BaseRecyclerViewAdapter(View.OnClickListener listener) {
        mItemClickListener = listener;
        mReaderManager = ReaderManager.getInstance();
    }

    protected abstract VH getViewHolder(View view, int viewType);

    public abstract int getLayout(int viewType);

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(getLayout(viewType), parent, false);
        return getViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position, @NonNull List<Object> payloads) {
        holder.itemView.setTag(R.id.tag_metaItem, mList.get(position));
        holder.itemView.setTag(R.id.tag_metaPosition, position);
        holder.itemView.setActivated(isSelected(position));
        onBindViewHolder(holder, position);
    }

    @Override
    public int getItemCount() {
        return mList == null ? 0 : mList.size();
    }

    /**
     * Replaces the list (null gives an empty one) and clears the selection.
     */
    public void setList(List<T> list) {
        mList = list != null ? list : new ArrayList<>();
        mSelectedPositions.clear();
        notifyDataSetChanged();
    }

    /**
     * The adapter's own list.
     */
    public List<T> getList() {
        return mList;
    }

    /**
     * A copy of the items, unaffected by later changes to the adapter's list.
     */
    public List<T> getItems() {
        return new ArrayList<>(mList);
    }

    /**
     * Toggles the selection of the item at position.
     */
    public void selectItem(int position) {
        if (position < 0 || position >= getItemCount()) {
            return;
        }
        if (!mSelectedPositions.remove(position)) {
            mSelectedPositions.add(position);
        }
        notifyItemChanged(position);
    }

    public boolean isSelected(int position) {
        return mSelectedPositions.contains(position);
    }

    /**
     * The selected items in list order.
     */
    public List<T> getSelectedItems() {
        List<T> selected = new ArrayList<>(mSelectedPositions.size());
        for (int position : mSelectedPositions) {
            if (position < mList.size()) {
                selected.add(mList.get(position));
            }
        }
        return selected;
    }

    public void cancelSelections() {
        mSelectedPositions.clear();
        notifyDataSetChanged();
    }
}
