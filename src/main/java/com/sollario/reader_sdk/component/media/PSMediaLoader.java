/*
 * Hands a media object's file url to whatever app handles ACTION_VIEW for it, starting that app
 * through the application context.
 */
package com.sollario.reader_sdk.component.media;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.object.content.MediaObject;

/** Opens a media object's file (its getMediaFileEndpoint url) in the app that views it. */
public class PSMediaLoader {
    private static final String TAG = "PS_" + PSMediaLoader.class.getSimpleName();
    private final Application mApplication;

    public PSMediaLoader(Application application) {
        mApplication = application;
    }

    public void loadMediaObject(MediaObject mediaObject) {
        // A null media object and a missing endpoint url both end in the logged return below, so
        // callers need not check for null first.
        Uri uri = mediaObject == null ? null : ReaderManager.getInstance().getEndpointManager().getMediaFileEndpoint(mediaObject);
        if (uri == null) {
            Log.e(TAG, "No url for media object");
            return;
        }
        try {
            // The start comes from the Application, not an Activity, so FLAG_ACTIVITY_NEW_TASK is
            // needed. When no app can view the url, startActivity throws, and the catch below logs
            // it instead of crashing.
            mApplication.startActivity(new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            Log.e(TAG, "Cannot open " + uri, e);
        }
    }
}
