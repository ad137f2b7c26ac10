package com.sollario.reader_sdk.activity.reader;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.activity.ActionRecorder;
import com.sollario.reader_sdk.component.action.Action;

import java.util.LinkedList;

/**
 * Base of the edition reader screen. It keeps mActionStack, the actions notified while it lives
 * (newest last; its recorder is registered in onCreate, so before any observer a subclass adds,
 * and the newest entry is already the action the subclass's observers are handling).
 * onCreate neither inflates a layout nor calls setupArguments/setupViews: the subclass sets its
 * content view and calls them once its own fields are ready.
 */
public abstract class ReaderContainerActivity extends AppCompatActivity {
    private final ActionRecorder mActionRecorder = new ActionRecorder();
    protected final LinkedList<Action> mActionStack = mActionRecorder.actions;
    protected boolean mNavBarsAreVisible = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ReaderManager readerManager = ReaderManager.getInstance();
        if (readerManager != null) {
            readerManager.getActionManager().addObserver(mActionRecorder);
        }
    }

    @Override
    protected void onDestroy() {
        ReaderManager readerManager = ReaderManager.getInstance();
        if (readerManager != null) {
            readerManager.getActionManager().removeObserver(mActionRecorder);
        }
        super.onDestroy();
    }

    /**
     * Back closes the screen at once unless something stands over the reader fragment: the reader's
     * own transactions go on the back stack unnamed, the page browser's under its tag, and Back
     * closes the page browser first.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fragments = getSupportFragmentManager();
        int count = fragments.getBackStackEntryCount();
        if (count > 0 && fragments.getBackStackEntryAt(count - 1).getName() != null) {
            super.onBackPressed();
        } else {
            finish();
        }
    }

    public abstract int getLayout();

    public abstract void setupArguments();

    public abstract void setupViews();

    protected abstract void showNavBar();

    protected abstract void hideNavBar(boolean animate, boolean isFloating);
}
