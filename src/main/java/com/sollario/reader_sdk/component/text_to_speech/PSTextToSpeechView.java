package com.sollario.reader_sdk.component.text_to_speech;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sollario.reader_sdk.R;

/**
 * The read-aloud panel: a status line, a seek bar over the paragraphs and Play/Pause, Save and
 * Close buttons. It starts hidden. The buttons and the seek bar only report to the
 * ITextToSpeechCallback; whoever drives the player answers with showTTS, onParagraphChange,
 * setBookMarked, resetViews and hideTTS.
 */
public class PSTextToSpeechView extends LinearLayout {
    private TextView mStatusView;
    private SeekBar mSeekBar;
    private Button mPlayButton, mSaveButton;
    private ITextToSpeechCallback mCallback;
    private boolean mIsPlaying, mIsTracking;
    private int mParagraphCount;

    public PSTextToSpeechView(Context context) {
        this(context, null);
    }

    public PSTextToSpeechView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // The panel sits over the reader: taps on it must not reach the page below.
        setClickable(true);
        if (getBackground() == null) {
            setBackgroundResource(R.drawable.tts_background);
        }
        inflate(context, R.layout.ps_tts_view, this);
        mStatusView = findViewById(R.id.tts_status);
        mSeekBar = findViewById(R.id.tts_seekbar);
        mPlayButton = findViewById(R.id.tts_play);
        mSaveButton = findViewById(R.id.tts_save);

        mPlayButton.setOnClickListener(v -> {
            mIsPlaying = !mIsPlaying;
            updatePlayButton();
            if (mCallback != null) {
                mCallback.togglePlayback(mIsPlaying);
            }
        });
        mSaveButton.setOnClickListener(v -> {
            if (mCallback != null) {
                mCallback.toggleAudioClick();
            }
        });
        findViewById(R.id.tts_close).setOnClickListener(v -> {
            if (mCallback != null) {
                mCallback.onClose();
            }
        });
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    updateStatus(progress);
                    // While dragging, only the final position is reported.
                    if (!mIsTracking) {
                        onSeek(progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mIsTracking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mIsTracking = false;
                onSeek(seekBar.getProgress());
            }
        });
        setVisibility(GONE);
    }

    public void setTextToSpeechCallback(ITextToSpeechCallback callback) {
        mCallback = callback;
    }

    public boolean isHidden() {
        return getVisibility() != VISIBLE;
    }

    /**
     * Shows the panel. status is the number of paragraphs to read (TTSPlayer.initTTS's answer);
     * zero or less (TTSPlayer.STATUS_FAILED) shows that there is nothing to read and disables the
     * controls. playIndex is the paragraph reading starts from.
     */
    public void showTTS(int status, int playIndex) {
        mParagraphCount = Math.max(status, 0);
        mSeekBar.setMax(Math.max(mParagraphCount - 1, 0));
        mSeekBar.setEnabled(mParagraphCount > 1);
        mPlayButton.setEnabled(mParagraphCount > 0);
        mSaveButton.setEnabled(mParagraphCount > 0);
        onParagraphChange(playIndex);
        setVisibility(VISIBLE);
    }

    public void hideTTS() {
        setVisibility(GONE);
    }

    public void setBookMarked(boolean isBookmarked) {
        mSaveButton.setSelected(isBookmarked);
        mSaveButton.setText(isBookmarked ? R.string.tts_saved : R.string.tts_save);
    }

    /** Moves the seek bar to the paragraph being read. */
    public void onParagraphChange(int paragraphIndex) {
        mSeekBar.setProgress(paragraphIndex);
        updateStatus(paragraphIndex);
    }

    /** Back to the idle state: not playing, first paragraph. */
    public void resetViews() {
        mIsPlaying = false;
        mIsTracking = false;
        updatePlayButton();
        onParagraphChange(0);
    }

    private void onSeek(int index) {
        updateStatus(index);
        if (mCallback != null) {
            mCallback.onSeekBarChanged(index);
        }
    }

    private void updatePlayButton() {
        mPlayButton.setText(mIsPlaying ? R.string.tts_pause : R.string.tts_play);
    }

    private void updateStatus(int paragraphIndex) {
        if (mParagraphCount > 0) {
            int current = Math.max(0, Math.min(paragraphIndex, mParagraphCount - 1)) + 1;
            mStatusView.setText(getContext().getString(R.string.tts_status_paragraph, current, mParagraphCount));
        } else {
            mStatusView.setText(R.string.tts_status_failed);
        }
    }

    public interface ITextToSpeechCallback {
        void onClose();

        void togglePlayback(boolean isPlaying);

        void onSeekBarChanged(int index);

        void toggleAudioClick();
    }
}
