package com.sollario.reader_sdk.activity.popups;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.activity.ActionRecorder;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.action.IActionListener;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.text_to_speech.PSTextToSpeechView;
import com.sollario.reader_sdk.fragment.reader.IReader;
import com.sollario.reader_sdk.fragment.reader.PSPopupsReader;

import java.util.LinkedList;

/**
 * Base of the article ("popups") reader screen. onCreate inflates getLayout() (which must hold
 * popupsReaderContainer), reads the edition through the courier and "arg_content_options" from
 * the intent, and places PSPopupsReader.newInstance(edition, options) in the container, so
 * mCurrentEdition and mReaderFragment are set when it returns. Closing sets RESULT_OK with the
 * current article's parent page as "arg_parent_page", so the edition reader goes there.
 * The activity and mActionStack's recorder are action observers while it lives.
 */
public abstract class PSPopupContainerActivity extends AppCompatActivity
        implements IActionListener, PSTextToSpeechView.ITextToSpeechCallback {
    private static final String TAG = "PS_PopupContainer";
    private static final String TAG_READER_FRAGMENT = "arg_reader_fragment";

    protected IReader mReaderFragment;
    protected ReaderEdition mCurrentEdition;
    private final ActionRecorder mActionRecorder = new ActionRecorder();
    protected final LinkedList<Action> mActionStack = mActionRecorder.actions;
    protected boolean mNavBarsAreVisible = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayout());
        ReaderManager readerManager = ReaderManager.getInstance();

        if (readerManager != null && readerManager.getCourierManager() != null) {
            Object edition = readerManager.getCourierManager().obtainObjectFromIntent(getIntent());
            if (edition instanceof ReaderEdition) {
                mCurrentEdition = (ReaderEdition) edition;
            }
        }
        if (mCurrentEdition == null && savedInstanceState != null) {
            mCurrentEdition = savedInstanceState.getParcelable("arg_edition");
        }
        ContentOptions options = getIntent().getParcelableExtra("arg_content_options");
        if (options == null) {
            options = new ContentOptions();
        }
        options.pageType = "popup";

        Fragment existing = getSupportFragmentManager().findFragmentByTag(TAG_READER_FRAGMENT);
        if (existing instanceof IReader) {
            mReaderFragment = (IReader) existing;
        } else if (mCurrentEdition != null) {
            mReaderFragment = PSPopupsReader.newInstance(mCurrentEdition, options);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.popupsReaderContainer, (Fragment) mReaderFragment, TAG_READER_FRAGMENT)
                    .commit();
        } else {
            Log.e(TAG, "No edition to read the articles of");
        }

        if (readerManager != null) {
            readerManager.getActionManager().addObserver(mActionRecorder);
            readerManager.getActionManager().addObserver(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("arg_edition", mCurrentEdition);
    }

    @Override
    protected void onDestroy() {
        ReaderManager readerManager = ReaderManager.getInstance();
        if (readerManager != null) {
            readerManager.getActionManager().removeObserver(mActionRecorder);
            readerManager.getActionManager().removeObserver(this);
        }
        super.onDestroy();
    }

    /** Back (the key or the toolbar's) hands back the parent page before the system closes the screen. */
    @Override
    public void onBackPressed() {
        setParentPageResult();
        super.onBackPressed();
    }

    /** Every other way out (metering) passes here: hand back the parent page. */
    @Override
    public void finish() {
        setParentPageResult();
        super.finish();
    }

    private void setParentPageResult() {
        try {
            Object page = mReaderFragment != null ? mReaderFragment.getCurrentPage() : null;
            if (page instanceof BaseReaderPage) {
                Intent data = new Intent();
                data.putExtra("arg_parent_page", ((BaseReaderPage) page).getParentPage());
                setResult(RESULT_OK, data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The layout onCreate inflates; it must contain popupsReaderContainer. */
    public abstract int getLayout();

    @Override
    public boolean handleAction(Action action) {
        return false;
    }

    /*
     * Text-to-speech panel callbacks: the subclass sets this activity on the panel, but its
     * ActionHelper takes the panel's callback over right after, so these never run.
     */
    @Override
    public void onClose() {
    }

    @Override
    public void togglePlayback(boolean isPlaying) {
    }

    @Override
    public void onSeekBarChanged(int index) {
    }

    @Override
    public void toggleAudioClick() {
    }
}
