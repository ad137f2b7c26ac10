package com.sollario.reader_sdk.component.text_to_speech;

import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.object.content.ByteContent;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.IContent;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * Keeps the speech data the user saved, one JSON file (Gson of TTSData) per guid under
 * filesDir/tts, so it survives a restart. Each call answers its listener on the calling thread:
 * deliverContent with a ByteContent holding the JSON saved or removed, or failed.
 */
public class PSTTSManager {
    private static final String TAG = "PS_" + PSTTSManager.class.getSimpleName();

    private final File mDir;

    public PSTTSManager(Application application) {
        mDir = new File(application.getFilesDir(), "tts");
    }

    public boolean isTTSAudioSaved(String guid) {
        return !TextUtils.isEmpty(guid) && getFile(guid).isFile();
    }

    public void saveTTSAudio(TTSData data, IContentManager.IContentListener<IContent> listener) {
        if (data == null || TextUtils.isEmpty(data.getGuid())) {
            failed(listener, new ContentException(ContentException.Reason.INVALID_ARTICLES, TAG));
            return;
        }
        try {
            byte[] json = new Gson().toJson(data).getBytes(StandardCharsets.UTF_8);
            FileUtils.writeByteArrayToFile(getFile(data.getGuid()), json);
            deliver(listener, json);
        } catch (Exception ex) {
            failed(listener, new ContentException(ContentException.Reason.EXCEPTION, TAG, ex));
        }
    }

    public void removeTTSAudio(String guid, IContentManager.IContentListener<IContent> listener) {
        if (!isTTSAudioSaved(guid)) {
            failed(listener, new ContentException(ContentException.Reason.MISSING_CACHE, TAG));
            return;
        }
        try {
            File file = getFile(guid);
            byte[] json = FileUtils.readFileToByteArray(file);
            FileUtils.forceDelete(file);
            deliver(listener, json);
        } catch (Exception ex) {
            failed(listener, new ContentException(ContentException.Reason.EXCEPTION, TAG, ex));
        }
    }

    private File getFile(String guid) {
        // The guid names the file; anything that is not safe in a file name is replaced.
        return new File(mDir, guid.replaceAll("[^A-Za-z0-9._-]", "_") + ".json");
    }

    private void deliver(IContentManager.IContentListener<IContent> listener, byte[] json) {
        if (listener != null) {
            ByteContent content = new ByteContent();
            content.setContent(json);
            listener.deliverContent(content);
        }
    }

    private void failed(IContentManager.IContentListener<IContent> listener, ContentException ex) {
        Log.w(TAG, "TTS audio: " + ex.getReason());
        if (listener != null) {
            listener.failed(ex);
        }
    }
}
