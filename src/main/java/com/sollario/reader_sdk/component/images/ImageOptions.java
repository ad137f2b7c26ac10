/*
 * Per-request settings read by PSImageManager: decryption, memory-cache use, checking the cache
 * manager for a downloaded copy, and the fallback and placeholder drawables. The fields are public
 * and mutable.
 */
package com.sollario.reader_sdk.component.images;

import com.sollario.reader_sdk.R;

public class ImageOptions {
    public boolean isEncrypted = false;
    public boolean useMemCache = true;
    public boolean checkForDownloaded = false;
    public int fallbackResource = R.drawable.ic_error_fallback;
    public int placeholderResource = android.R.color.transparent;

    public String requestedPath;

    public ImageOptions() {

    }

    /**
     * Copies each field; the argument must not be null.
     */
    public ImageOptions(ImageOptions imageOptions) {
        this.isEncrypted = imageOptions.isEncrypted;
        this.useMemCache = imageOptions.useMemCache;
        this.checkForDownloaded = imageOptions.checkForDownloaded;
        this.fallbackResource = imageOptions.fallbackResource;
        this.placeholderResource = imageOptions.placeholderResource;
        this.requestedPath = imageOptions.requestedPath;
    }
}
