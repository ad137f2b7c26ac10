package com.sollario.reader_sdk.fragment;

import android.os.Bundle;

import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.action.IActionListener;
import com.sollario.reader_sdk.component.object.content.IContent;

/**
 * A content fragment that listens to reader actions while it lives: registered on create, enabled
 * while resumed (disabled observers only get force-notified actions) and removed on destroy.
 */
public abstract class ActionContentFragment<T> extends BaseContentFragment implements IActionListener {

    protected T mContent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mReaderManager.getActionManager().addObserver(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        mReaderManager.getActionManager().enableObserver(this);
    }

    @Override
    public void onPause() {
        mReaderManager.getActionManager().disableObserver(this);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        mReaderManager.getActionManager().removeObserver(this);
        super.onDestroy();
    }

    @Override
    public boolean handleAction(Action action) {
        return false;
    }

    /**
     * Takes the content when it differs from the held one; true when it changed.
     */
    public boolean update(T content) {
        if (content != null && !content.equals(mContent)) {
            mContent = content;
            return true;
        }
        return false;
    }

    /**
     * The id of the content's parent, else the content id.
     */
    protected String getItemId() {
        if (mContent instanceof IContent) {
            return ((IContent) mContent).getParentId();
        }
        return mContentId;
    }
}
