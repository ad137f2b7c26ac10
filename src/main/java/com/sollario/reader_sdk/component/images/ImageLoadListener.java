/*
 * Receives the result of one content-manager image fetch for a single view and URL. Bytes go to
 * PSImageManager's package-level loadImage along with a Glide listener that stores the decoded
 * bitmap in the manager's memory cache. Missing content is reported to the wrapped listener as
 * INVALID_IMAGE. On failure it puts the fallback drawable in the view, but only while the view
 * still carries this URL's tag.
 */
package com.sollario.reader_sdk.component.images;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.object.content.ByteContent;
import com.sollario.reader_sdk.component.object.content.ContentException;

class ImageLoadListener implements IContentManager.IContentListener<ByteContent> {
    final PSImageManager manager;
    /**
     * Receives failures only; in PSImageManager this is the wrapper built in the public loadImage,
     * and fetched bytes never reach it from this class.
     */
    final IContentManager.IContentListener fallbackListener;
    final ImageOptions options;
    final ImageView view;
    final String url;
    final RequestOptions requestOptions;
    /**
     * Resolved from ImageOptions.fallbackResource; when null, a failure skips the direct view
     * update.
     */
    final Drawable fallbackDrawable;

    ImageLoadListener(PSImageManager manager, IContentManager.IContentListener contentListener, ImageOptions imageOptions, ImageView imageView, String imageUrl, RequestOptions requestOptions, Drawable fallback) {
        this.manager = manager;
        this.fallbackListener = contentListener;
        this.options = imageOptions;
        this.view = imageView;
        this.url = imageUrl;
        this.requestOptions = requestOptions;
        this.fallbackDrawable = fallback;
    }

    @Override
    public void deliverContent(ByteContent content) {
        try {
            if (content != null) {
                byte[] rawBytes = content.getContent();
                if (rawBytes != null) {
                    // Both callbacks return false so that Glide still sets the bitmap into the
                    // view; a ready bitmap is cached under url, and any entry already there is
                    // kept.
                    RequestListener<Bitmap> manageCacheListener = new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            if (resource != null) {
                                manager.addToMemCache(url, resource);
                            }
                            return false;
                        }
                    };

                    // The manager decrypts when the options ask for it, bounds the size to the
                    // screen, and posts into the view only while the tag still matches.
                    manager.loadImage(view, url, requestOptions, options, rawBytes, manageCacheListener);
                } else {
                    // Null bytes or null content bypass this.failed, so only the wrapped
                    // listener's own failure handling runs.
                    if (fallbackListener != null)
                        fallbackListener.failed(new ContentException(ContentException.Reason.INVALID_IMAGE, PSImageManager.TAG));
                }
            } else {
                if (fallbackListener != null)
                    fallbackListener.failed(new ContentException(ContentException.Reason.INVALID_IMAGE, PSImageManager.TAG));
            }
        } catch (Exception e) {
            // Exceptions thrown while preparing the load are reported as UNKNOWN.
            e.printStackTrace();
            if (fallbackListener != null)
                fallbackListener.failed(new ContentException(ContentException.Reason.UNKNOWN, PSImageManager.TAG));
        }
    }

    /**
     * Sets the fallback directly on the main thread while the view still shows this URL, then
     * forwards the failure. Through the wrapper built in loadImage, the forwarded failure also
     * loads the fallback via Glide, which checks the tag too.
     */
    @Override
    public void failed(ContentException exception) {
        try {
            if (fallbackDrawable != null) {
                manager.mUiHandler.post(() -> {
                    if (view != null && manager.checkTag(view, url)) {
                        view.setImageDrawable(fallbackDrawable);
                    }
                });
            }
            Log.e(PSImageManager.TAG, "Failed to load image: " + url);
            if (fallbackListener != null)
                fallbackListener.failed(exception);
        } catch (Exception e) {
            // An exception thrown by the wrapped listener is only printed.
            e.printStackTrace();
        }
    }
}
