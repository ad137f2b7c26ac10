package com.sollario.reader_sdk.component.viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Base view holder of BaseRecyclerViewAdapter. The click listener, when given, is set on the item
 * view itself.
 */
public class BaseRecyclerViewVH extends RecyclerView.ViewHolder {

    public BaseRecyclerViewVH(View itemView, View.OnClickListener onClickListener) {
        super(itemView);
        if (onClickListener != null) {
            itemView.setOnClickListener(onClickListener);
        }
    }

    /**
     * Resets the holder's views before it is reused for another position.
     */
    public void recycleViewHolder() {
    }
}
