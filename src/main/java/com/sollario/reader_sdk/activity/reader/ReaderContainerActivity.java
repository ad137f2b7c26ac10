package com.sollario.reader_sdk.activity.reader;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.action.IActionListener;

import java.util.LinkedList;

/**
 * Base of the edition reader screen. It keeps mActionStack, the actions notified while it lives
 * (newest last; its recorder is registered in onCreate, so before any observer a subclass adds,
 * and the newest entry is already the action the subclass's observers are handling).
 * onCreate only inflates getLayout() when it is not 0 and never calls setupArguments/setupViews:
 * subclasses call them once their own fields are ready.
 */
public abstract class ReaderContainerActivity extends AppCompatActivity {
    private static final int MAX_ACTIONS = 50;

    protected final LinkedList<Action> mActionStack = new LinkedList<>();
    protected boolean mNavBarsAreVisible = true;

    private final IActionListener mActionRecorder = new IActionListener() {
        @Override
        public boolean handleAction(Action action) {
            synchronized (mActionStack) {
                mActionStack.add(action);
                while (mActionStack.size() > MAX_ACTIONS) {
                    mActionStack.removeFirst();
                }
            }
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getLayout() != 0) {
            setContentView(getLayout());
        }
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

    /** The layout onCreate inflates; 0 when the subclass sets its content view itself. */
    public abstract int getLayout();

    public abstract void setupArguments();

    public abstract void setupViews();

    protected void showNavBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
        }
        mNavBarsAreVisible = true;
    }

    protected void hideNavBar(boolean animate, boolean isFloating) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setShowHideAnimationEnabled(animate);
            actionBar.hide();
        }
        mNavBarsAreVisible = false;
    }
}
