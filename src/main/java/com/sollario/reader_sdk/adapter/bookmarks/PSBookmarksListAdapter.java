package com.sollario.reader_sdk.adapter.bookmarks;

import android.view.View;

import androidx.annotation.NonNull;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.adapter.BaseRecyclerViewAdapter;
import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.component.viewholders.BookmarkVH;

/**
 * List of bookmarked pages. A tap goes to the click listener, a long press to the long-click
 * listener; both find the item in the view's R.id.tag_metaItem tag.
 */
public class PSBookmarksListAdapter extends BaseRecyclerViewAdapter<IContent, BookmarkVH> {

    protected View.OnLongClickListener mItemLongClickListener;

    public PSBookmarksListAdapter(View.OnClickListener listener, View.OnLongClickListener longClickListener) {
        super(listener);
        mItemLongClickListener = longClickListener;
    }

    @Override
    protected BookmarkVH getViewHolder(View view, int viewType) {
        return new BookmarkVH(view, mItemClickListener, mItemLongClickListener);
    }

    @Override
    public int getLayout(int viewType) {
        return R.layout.item_bookmark;
    }

    @Override
    public void onBindViewHolder(@NonNull BookmarkVH holder, int position) {
        holder.bind(mList.get(position));
    }

    @Override
    public void onViewRecycled(@NonNull BookmarkVH holder) {
        super.onViewRecycled(holder);
        holder.recycleViewHolder();
    }
}
