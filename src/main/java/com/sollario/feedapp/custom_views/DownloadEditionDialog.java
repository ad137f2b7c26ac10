/*
 * Shows an inline offer to download one edition and runs that download. setEditionGuid resets the
 * view for a guid and hides it when there is no guid or the edition manager reports SUCCESS. The
 * Download button calls startDownload, which asks the edition manager for the edition and listens
 * for progress, delivery and failure. Each callback is posted to the view's thread and ignored
 * once the guid has changed. onFinished ends both outcomes: it hides the view shortly after
 * success, or restores the buttons after failure.
 */
package com.sollario.feedapp.custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sollario.feedapp.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.downloads2.edition.IEditionManager;
import com.sollario.reader_sdk.component.downloads2.edition.PSEditionManager;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.IContent;

/**
 * "Download on read" offer. Given an edition guid it offers the download (hiding itself when the
 * edition is already downloaded); on accept it starts it through the edition manager and shows
 * progress and the outcome.
 */
public class DownloadEditionDialog extends LinearLayout {
    private static final String TAG = "DownloadEditionDialog";
    /**
     * How long the done message stays before the view hides itself: 1.5 s.
     */
    private static final int HIDE_DELAY_MS = 1500;

    private TextView mMessage;
    private ProgressBar mProgressBar;
    private View mButtons;
    /**
     * The edition shown now; callbacks compare it with the guid they captured.
     */
    private String mEditionGuid;
    /**
     * True while a download started from this view is running; progress updates and repeated
     * setEditionGuid calls both check it.
     */
    private boolean mDownloading;

    public DownloadEditionDialog(Context context) {
        super(context);
        init(context);
    }

    public DownloadEditionDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        inflate(context, R.layout.view_download_edition_dialog, this);
        mMessage = findViewById(R.id.downloadDialogMessage);
        mProgressBar = findViewById(R.id.downloadDialogProgress);
        mButtons = findViewById(R.id.downloadDialogButtons);
        // Cancel only hides the view and keeps the guid, so a later setEditionGuid shows the offer
        // again.
        findViewById(R.id.downloadDialogCancel).setOnClickListener(v -> setVisibility(GONE));
        findViewById(R.id.downloadDialogDownload).setOnClickListener(v -> startDownload());
    }

    public void setEditionGuid(String editionGuid) {
        // Repeating the guid of a running download keeps its progress display instead of resetting
        // it to the offer.
        if (mDownloading && editionGuid != null && editionGuid.equals(mEditionGuid)) {
            return;
        }
        mEditionGuid = editionGuid;
        // A new guid clears the flag, so progress from an older download stops touching the views.
        mDownloading = false;
        IEditionManager editionManager = ReaderManager.getInstance().getEditionManager();
        // Without an edition manager the offer is still shown, and startDownload then reports
        // failure.
        if (editionGuid == null || (editionManager != null
                && editionManager.getState(editionGuid) == PSEditionManager.PSDownloadState.SUCCESS)) {
            setVisibility(GONE);
            return;
        }
        mMessage.setText(R.string.screen_downloadDialog_message);
        mProgressBar.setVisibility(GONE);
        mButtons.setVisibility(VISIBLE);
    }

    private void startDownload() {
        IEditionManager editionManager = ReaderManager.getInstance().getEditionManager();
        if (editionManager == null || mEditionGuid == null) {
            onFinished(false);
            return;
        }
        // Captured so the callbacks can tell whether the view has since moved on to another
        // edition.
        final String editionGuid = mEditionGuid;
        mDownloading = true;
        mButtons.setVisibility(GONE);
        mProgressBar.setProgress(0);
        mProgressBar.setVisibility(VISIBLE);
        mMessage.setText(getResources().getString(R.string.screen_downloadDialog_progress, 0));

        // The edition manager records the publication guid with the edition (it is in its path).
        String publicationGuid = ReaderManager.getInstance().getConfigManager().getUniqueId();
        editionManager.get(editionGuid, publicationGuid, new IContentManager.IContentProgressListener() {
            @Override
            public void deliverContent(IContent content) {
                // post runs the update on the view's UI thread, whichever thread the listener is
                // called on.
                post(() -> {
                    if (editionGuid.equals(mEditionGuid)) onFinished(true);
                });
            }

            @Override
            public void failed(ContentException e) {
                Log.w(TAG, "Download failed for " + editionGuid + ": " + e.getReason());
                post(() -> {
                    if (editionGuid.equals(mEditionGuid)) onFinished(false);
                });
            }

            @Override
            public void progressUpdate(String url, int progress, PSEditionManager.PSDownloadState state) {
                post(() -> {
                    // The flag also blocks progress that arrives after onFinished, so a late
                    // update cannot overwrite the done or failed message.
                    if (editionGuid.equals(mEditionGuid) && mDownloading) {
                        mProgressBar.setProgress(progress);
                        mMessage.setText(getResources().getString(R.string.screen_downloadDialog_progress, progress));
                    }
                });
            }
        });
    }

    private void onFinished(boolean success) {
        // Clearing the flag lets a later setEditionGuid with the same guid reset the view to the
        // offer.
        mDownloading = false;
        mProgressBar.setVisibility(GONE);
        if (success) {
            mMessage.setText(R.string.screen_downloadDialog_done);
            // The view hides itself HIDE_DELAY_MS after the done message appears.
            postDelayed(() -> setVisibility(GONE), HIDE_DELAY_MS);
        } else {
            // The offer stays up so the download can be tried again.
            mMessage.setText(R.string.screen_downloadDialog_failed);
            mButtons.setVisibility(VISIBLE);
        }
    }
}
