/*
 * Builds one ACTION_SEND intent and passes it to the system chooser; the shorter overload makes
 * the same call without an image. Text and link are joined into one body. An image switches the
 * MIME type and carries a read grant, and the chooser is started on the UI thread so any thread
 * may call share.
 */
package com.sollario.reader_sdk.component.sharing;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

/**
 * Shares through the system chooser (ACTION_SEND): the title as subject, the text and link as the
 * body, and optionally an image given as a content:// Uri (the FileProvider's).
 */
public class PSSharingManager {
    private static final String TAG = "PS_" + PSSharingManager.class.getSimpleName();

    public void share(Activity activity, String title, String text, String link) {
        share(activity, title, text, link, null);
    }

    public void share(Activity activity, String title, String text, String link, Uri image) {
        if (activity == null) return;
        StringBuilder body = new StringBuilder(TextUtils.isEmpty(text) ? "" : text);
        if (!TextUtils.isEmpty(link)) {
            // The newline appears only when both parts exist: text "Read" with link "L" gives
            // "Read\nL", while link "L" alone gives just "L".
            body.append(body.length() > 0 ? "\n" : "").append(link);
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.putExtra(Intent.EXTRA_SUBJECT, title);
        send.putExtra(Intent.EXTRA_TEXT, body.toString());
        if (image != null) {
            send.setType("image/jpeg");
            send.putExtra(Intent.EXTRA_STREAM, image);
            // The read grant covers Uris in ClipData, so the Uri goes there as well as in
            // EXTRA_STREAM, letting the receiving app open it.
            send.setClipData(ClipData.newRawUri(title, image));
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            send.setType("text/plain");
        }
        Intent chooser = Intent.createChooser(send, title);
        activity.runOnUiThread(() -> {
            try {
                activity.startActivity(chooser);
            } catch (Exception e) {
                // A failed start, such as no matching activity, is only logged, so the caller gets
                // no sign of it.
                Log.e(TAG, "share failed", e);
            }
        });
    }
}
