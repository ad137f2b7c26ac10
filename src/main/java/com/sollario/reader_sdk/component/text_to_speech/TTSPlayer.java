package com.sollario.reader_sdk.component.text_to_speech;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.action.IActionListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Speaks paragraphs through the device's TextToSpeech engine. Paragraphs are registered by key
 * (initTTS) and spoken from the play value on (speakTTS); the callback hears
 * onParagraphChange(key, index) as each paragraph starts (and when a seek moves a paused
 * position), then onParagraphChange(key, 0) and onPageReadComplete(true) after the last.
 * Callbacks arrive on the main thread.
 *
 * The player also listens for the article page's own actions: TTS_SPEAK (text + POPUP_ID) speaks
 * that text, or stops it when it is already being spoken; TTS_STOP stops it. It sends TTS_ICONCHANGE
 * (POPUP_ID, TTS_BOOLEAN = speaking) to tell the page to swap its speak/pause icon. When created with
 * a LifecycleOwner (the reader activity), it answers TTS_SPEAK only while that owner is started and
 * releases the engine when the owner is destroyed.
 */
public class TTSPlayer implements TextToSpeech.OnInitListener, IActionListener, LifecycleEventObserver {
    private static final String TAG = "PS_" + TTSPlayer.class.getSimpleName();

    /** initTTS's answer when nothing can be read; otherwise it answers the number of paragraphs. */
    public static final int STATUS_FAILED = -1;

    private static final int ENGINE_STARTING = 1;

    private final Handler mUIHandler = new Handler(Looper.getMainLooper());
    private final Map<String, List<String>> mParagraphs = new HashMap<>();
    private TextToSpeech mTextToSpeech;
    private Lifecycle mLifecycle;
    private TTSPlayerCallback mCallback;
    private int mEngineStatus = ENGINE_STARTING;
    private int mPlayValue;
    // Speech currently queued in the engine, and speech waiting for the engine to start.
    private String mPlayingKey, mPendingKey;
    // Bumped whenever queued speech is dropped, so late engine callbacks of that speech are ignored.
    private int mSession;

    public TTSPlayer(Context context) {
        mTextToSpeech = new TextToSpeech(context.getApplicationContext(), this);
        mTextToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
                mUIHandler.post(() -> onUtteranceStarted(utteranceId));
            }

            @Override
            public void onDone(String utteranceId) {
                mUIHandler.post(() -> onUtteranceEnded(utteranceId));
            }

            @Override
            public void onError(String utteranceId) {
                // A paragraph the engine could not speak is skipped like a finished one.
                Log.w(TAG, "Could not speak " + utteranceId);
                mUIHandler.post(() -> onUtteranceEnded(utteranceId));
            }
        });
        try {
            ReaderManager.getInstance().getActionManager().addObserver(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (context instanceof LifecycleOwner) {
            mLifecycle = ((LifecycleOwner) context).getLifecycle();
            mLifecycle.addObserver(this);
        }
    }

    public void setTtsPlayerCallback(TTSPlayerCallback callback) {
        mCallback = callback;
    }

    /**
     * Registers the paragraphs to speak under guid. Answers their number, or STATUS_FAILED when
     * there are none or the engine could not start.
     */
    public int initTTS(String guid, List<String> paragraphs) {
        if (mEngineStatus == TextToSpeech.ERROR || paragraphs == null || paragraphs.isEmpty()) {
            return STATUS_FAILED;
        }
        mParagraphs.put(guid, paragraphs);
        return paragraphs.size();
    }

    /** The paragraph the next speakTTS starts from. */
    public void setPlayValue(int playValue) {
        mPlayValue = playValue;
    }

    /**
     * Speaks guid's paragraphs from the play value to the end, replacing any speech in progress.
     * Before the engine has started, the request waits for it.
     */
    public void speakTTS(String guid) {
        List<String> paragraphs = mParagraphs.get(guid);
        if (paragraphs == null || paragraphs.isEmpty() || mTextToSpeech == null) {
            return;
        }
        if (mEngineStatus != TextToSpeech.SUCCESS) {
            if (mEngineStatus == ENGINE_STARTING) {
                mPendingKey = guid;
            }
            return;
        }
        int start = Math.max(0, Math.min(mPlayValue, paragraphs.size() - 1));
        mSession++;
        mPlayingKey = guid;
        mPendingKey = null;
        for (int i = start; i < paragraphs.size(); i++) {
            mTextToSpeech.speak(paragraphs.get(i), i == start ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD,
                    null, mSession + ":" + i);
        }
        notifyIconChange(guid, true);
    }

    /** Stops all speech and rewinds to the first paragraph. */
    public void stopTTS() {
        stopSpeech();
        mPlayValue = 0;
    }

    /**
     * Stops guid's speech if it is the one being spoken. With rewind false the position is kept
     * (a pause); with true the next speakTTS starts from the first paragraph.
     */
    public void stopTTS(String guid, boolean rewind) {
        if (guid != null && (guid.equals(mPlayingKey) || guid.equals(mPendingKey))) {
            stopSpeech();
        }
        if (rewind) {
            mPlayValue = 0;
        }
    }

    /**
     * Moves to paragraph index: speech in progress goes on from there; otherwise the position is
     * reported through onParagraphChange so the next play starts there.
     */
    public void onSeekBarChange(String guid, int index) {
        List<String> paragraphs = mParagraphs.get(guid);
        if (paragraphs == null || paragraphs.isEmpty()) {
            return;
        }
        mPlayValue = Math.max(0, Math.min(index, paragraphs.size() - 1));
        if (guid.equals(mPlayingKey) || guid.equals(mPendingKey)) {
            speakTTS(guid);
        } else if (mCallback != null) {
            mCallback.onParagraphChange(guid, mPlayValue);
        }
    }

    @Override
    public void onInit(int status) {
        mEngineStatus = status == TextToSpeech.SUCCESS ? TextToSpeech.SUCCESS : TextToSpeech.ERROR;
        String pendingKey = mPendingKey;
        mPendingKey = null;
        if (mEngineStatus != TextToSpeech.SUCCESS) {
            Log.w(TAG, "TextToSpeech engine did not start: " + status);
        } else if (pendingKey != null) {
            speakTTS(pendingKey);
        }
    }

    @Override
    public boolean handleAction(Action action) {
        if (action == null || action.getName() == null) {
            return false;
        }
        switch (action.getName()) {
            case TTS_SPEAK: {
                Object text = action.getParam(Action.ActionParam.TTS_SPEECH);
                Object id = action.getParam(Action.ActionParam.POPUP_ID);
                if (!(text instanceof String) || !(id instanceof String)
                        || (mLifecycle != null && !mLifecycle.getCurrentState().isAtLeast(Lifecycle.State.STARTED))) {
                    return false;
                }
                String key = (String) id;
                if (key.equals(mPlayingKey) || key.equals(mPendingKey)) {
                    stopTTS(key, false);
                } else {
                    mParagraphs.put(key, TTSDataParser.splitForSpeech((String) text));
                    mPlayValue = 0;
                    speakTTS(key);
                }
                return true;
            }
            case TTS_STOP: {
                Object id = action.getParam(Action.ActionParam.POPUP_ID);
                if (id instanceof String) {
                    stopTTS((String) id, false);
                    return true;
                }
                return false;
            }
            default:
                return false;
        }
    }

    @Override
    public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_DESTROY) {
            stopSpeech();
            mUIHandler.removeCallbacksAndMessages(null);
            source.getLifecycle().removeObserver(this);
            try {
                ReaderManager.getInstance().getActionManager().removeObserver(this);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (mTextToSpeech != null) {
                mTextToSpeech.shutdown();
                mTextToSpeech = null;
            }
        }
    }

    private void stopSpeech() {
        String key = mPlayingKey != null ? mPlayingKey : mPendingKey;
        mSession++;
        mPlayingKey = null;
        mPendingKey = null;
        if (mTextToSpeech != null) {
            mTextToSpeech.stop();
        }
        if (key != null) {
            notifyIconChange(key, false);
        }
    }

    /** The paragraph index of an utterance of the current speech, or -1 for stale ones. */
    private int paragraphIndex(String utteranceId) {
        int separator = utteranceId != null ? utteranceId.indexOf(':') : -1;
        if (mPlayingKey == null || separator < 0 || !utteranceId.substring(0, separator).equals(String.valueOf(mSession))) {
            return -1;
        }
        return Integer.parseInt(utteranceId.substring(separator + 1));
    }

    private void onUtteranceStarted(String utteranceId) {
        int index = paragraphIndex(utteranceId);
        if (index >= 0) {
            mPlayValue = index;
            if (mCallback != null) {
                mCallback.onParagraphChange(mPlayingKey, index);
            }
        }
    }

    private void onUtteranceEnded(String utteranceId) {
        int index = paragraphIndex(utteranceId);
        List<String> paragraphs = index >= 0 ? mParagraphs.get(mPlayingKey) : null;
        if (paragraphs != null && index >= paragraphs.size() - 1) {
            String key = mPlayingKey;
            mSession++;
            mPlayingKey = null;
            mPlayValue = 0;
            notifyIconChange(key, false);
            if (mCallback != null) {
                // Back at the first paragraph, so the stored resume position does not replay the last one.
                mCallback.onParagraphChange(key, 0);
                mCallback.onPageReadComplete(true);
            }
        }
    }

    /** Lets the article page show a pause icon while its text is spoken and the speak icon after. */
    private void notifyIconChange(String key, boolean isSpeaking) {
        try {
            Action action = new Action(Action.ActionName.TTS_ICONCHANGE, TAG);
            action.addParam(Action.ActionParam.POPUP_ID, key);
            action.addParam(Action.ActionParam.TTS_BOOLEAN, isSpeaking);
            ReaderManager.getInstance().getActionManager().notify(action);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public interface TTSPlayerCallback {
        void onParagraphChange(String key, int paragraphID);

        void onPageReadComplete(boolean isFinished);
    }
}
