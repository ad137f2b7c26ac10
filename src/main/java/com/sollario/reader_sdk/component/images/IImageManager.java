/*
 * Declares the image operations the reader relies on: loading an image from a URL or drawable name
 * into a view, with optional options and a result listener, resolving drawables by name, fetching
 * image bytes without a view, and tinting a view.
 */
package com.sollario.reader_sdk.component.images;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.object.content.ByteContent;

public interface IImageManager {
    void loadImage(ImageView imageView, String imageUrl);

    void loadImage(final ImageView imageView, final String imageUrl, ImageOptions imageOptions);

    void loadImage(final ImageView imageView, final String imageUrl, IContentManager.IContentListener<ByteContent> imageContentListener);

    void loadImage(final ImageView imageView, final String imageUrl, ImageOptions imageOptions, IContentManager.IContentListener<ByteContent> imageContentListener);

    Drawable getDrawable(Context context, String drawableName);

    Drawable getDrawable(Context context, String drawableName, IContentManager.IContentListener<ByteContent> imageContentListener);

    /**
     * Results come only through the listener, as bytes or a failure.
     */
    void downloadImage(Context context, String imageUrl, IContentManager.IContentListener<ByteContent> imageContentListener);

    void tint(ImageView imageView, int color);
}
