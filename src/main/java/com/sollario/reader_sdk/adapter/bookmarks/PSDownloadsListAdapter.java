package com.sollario.reader_sdk.adapter.bookmarks;

import android.view.View;

/**
 * List of saved (downloaded) pages; the rows are the same as the bookmarks list's.
 */
public class PSDownloadsListAdapter extends PSBookmarksListAdapter {

    public PSDownloadsListAdapter(View.OnClickListener listener, View.OnLongClickListener longClickListener) {
        super(listener, longClickListener);
    }
}
