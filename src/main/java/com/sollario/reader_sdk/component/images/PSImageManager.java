/*
 * Loads images into ImageViews and fetches image bytes. It combines a kilobyte-sized LRU cache of
 * bitmaps keyed by URL, the reader's content and cache managers, and Glide. The public loadImage
 * resolves Glide options and drawables on the calling thread, then queues loadImageOnWorker on a
 * background HandlerThread. That method uses a cached bitmap, bytes fetched through
 * ImageLoadListener, or a named drawable resource. Every path ends in the package-level loadImage,
 * which builds a Glide request and posts its into() call to the main thread. Each stage rechecks
 * that the view's R.id.tag_imageUrl tag equals the URL, so callers must set that tag before
 * loading.
 */
package com.sollario.reader_sdk.component.images;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.LruCache;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.cache.ICacheListener;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.encryption.PSEncryptionManager;
import com.sollario.reader_sdk.component.images.glide.GlideApp;
import com.sollario.reader_sdk.component.images.glide.GlideRequest;
import com.sollario.reader_sdk.component.images.glide.GlideRequests;
import com.sollario.reader_sdk.component.object.content.ByteContent;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.util.PSUtils;
import com.sollario.utilities.DeviceUtils;

import java.io.ByteArrayOutputStream;

public class PSImageManager implements IImageManager {
    final static String TAG = "PS_" + PSImageManager.class.getSimpleName();

    private final Application mApplication;
    /**
     * Runs on a HandlerThread started in the constructor; work posted here runs off the main
     * thread, one task at a time, in post order.
     */
    private final Handler mHandler;
    /**
     * Main-thread handler; package-visible so ImageLoadListener can set its fallback drawable on
     * the main thread.
     */
    final Handler mUiHandler;
    /**
     * Bitmaps keyed by image URL, with the capacity and each entry's size counted in kilobytes.
     */
    private final LruCache<String, Bitmap> mMemCache;

    /**
     * Screen width at index 0 and height at index 1, used to bound the size of images decoded from
     * bytes.
     */
    private int[] mScreenSize;
    /**
     * Base Glide options for every request: Glide's disk and memory caches are off, so mMemCache
     * is the only bitmap caching here.
     */
    private RequestOptions mDefaultRequestOptions;
    ReaderManager mReaderManager;

    public PSImageManager(Application application) {
        this.mApplication = application;
        HandlerThread httpHandlerThread = new HandlerThread(PSImageManager.class.getSimpleName() + mApplication.getPackageName());
        httpHandlerThread.start();
        mHandler = new Handler(httpHandlerThread.getLooper());
        mUiHandler = new Handler(Looper.getMainLooper());

        // Get max available VM memory in kilobytes.
        final long maxMemory = Runtime.getRuntime().maxMemory() / 1024;

        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = (int) (maxMemory / 8);

        mMemCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than number of items.
                try {
                    // Integer division rounds down, e.g. a 100x100 ARGB_8888 bitmap of 40000 bytes
                    // counts as 39 KB; anything under 1 KB counts as 1.
                    int size = bitmap.getByteCount() / 1024;
                    return size == 0 ? 1 : size;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached only when measuring throws; the entry then counts as zero kilobytes.
                return 0;
            }
        };

        try {
            mScreenSize = DeviceUtils.getScreenSize(mApplication);
            // Singleton that gives access to the content, cache and encryption managers used by
            // the loading paths.
            mReaderManager = ReaderManager.getInstance();

            mDefaultRequestOptions = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .priority(Priority.IMMEDIATE)
                    .skipMemoryCache(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The check and the put happen under one lock, so the first bitmap stored for a URL stays.
     * Later bitmaps for the same URL are dropped and do not replace it, and a null one is not
     * stored.
     */
    public void addToMemCache(String url, Bitmap image) {
        synchronized (mMemCache) {
            if (image != null && getBitmapFromMemCache(url) == null) {
                mMemCache.put(url, image);
            }
        }
    }

    /**
     * Returns true only when the view's URL tag equals url; a different or missing tag is logged
     * and returns false. Every loading stage calls this so that a view rebound to another URL
     * ignores late results.
     */
    public boolean checkTag(View view, String url) {
        Object tag = view.getTag(R.id.tag_imageUrl);
        if (tag != null) {
            if (tag.equals(url)) {
                return true;
            } else {
                Log.e(TAG, "Tag does not match: " + url);
                return false;
            }
        } else {
            Log.e(TAG, "Missing tag on image, expected: " + url);
        }
        return false;
    }

    public Bitmap getBitmapFromMemCache(String location) {
        // Returns null when the URL has no entry; a hit also marks the entry as most recently
        // used.
        return mMemCache.get(location);
    }

    @Override
    public void loadImage(ImageView imageView, String imageUrl) {
        // Fresh defaults: memory cache on, no decryption, no downloaded-copy check, a transparent
        // placeholder and ic_error_fallback as the fallback.
        loadImage(imageView, imageUrl, new ImageOptions());
    }

    @Override
    public void loadImage(ImageView imageView, String imageUrl, ImageOptions imageOptions) {
        loadImage(imageView, imageUrl, imageOptions, null);
    }

    @Override
    public void loadImage(final ImageView imageView, final String imageUrl, IContentManager.IContentListener<ByteContent> imageContentListener) {
        loadImage(imageView, imageUrl, new ImageOptions(), imageContentListener);
    }

    @Override
    public void loadImage(final ImageView imageView, final String imageUrl, final ImageOptions imageOptions, final IContentManager.IContentListener<ByteContent> imageContentListener) {
        try {
            // Glide shows the fallback resource when the loaded model is null, and uses the same
            // resource as its error image when a request fails.
            final RequestOptions requestOptions = new RequestOptions()
                    .placeholder(imageOptions.placeholderResource)
                    .fallback(imageOptions.fallbackResource)
                    .error(imageOptions.fallbackResource);

            // Resolved here on the calling thread; a lookup that throws is caught below and
            // reported as EXCEPTION before anything is queued.
            final Drawable placeholder = ContextCompat.getDrawable(mApplication, imageOptions.placeholderResource);
            final Drawable fallback = ContextCompat.getDrawable(mApplication, imageOptions.fallbackResource);

            // Wraps the caller's listener. Success passes straight through, including the null
            // content sent for cached bitmaps and drawable resources. ImageLoadListener receives
            // this wrapper as its fallbackListener.
            IContentManager.IContentListener contentListener = new IContentManager.IContentListener<ByteContent>() {
                @Override
                public void deliverContent(ByteContent object) {
                    if (imageContentListener != null)
                        imageContentListener.deliverContent(object);
                }

                @Override
                public void failed(ContentException exception) {
                    // Loads the fallback drawable into the view through Glide before notifying the
                    // caller; with a null fallback no instanceof branch matches, so nothing is
                    // loaded.
                    PSImageManager.this.loadImage(imageView, imageUrl, requestOptions, imageOptions, fallback, null);

                    if (imageContentListener != null)
                        imageContentListener.failed(exception);
                }
            };
            // Queued on the background thread, so loads run one at a time in call order and this
            // method returns at once.
            mHandler.post(() -> loadImageOnWorker(imageView, imageUrl, placeholder, requestOptions, imageOptions, contentListener, fallback));
        } catch (Exception e) {
            e.printStackTrace();
            if (imageContentListener != null) {
                imageContentListener.failed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
            }
        }
    }

    /**
     * Must run on the background handler. When the tag no longer matches imageUrl, the whole body
     * is skipped and no listener is called. Otherwise it chooses among a cached bitmap, a fetch
     * through the content manager, and a drawable resource named by imageUrl.
     */
    public void loadImageOnWorker(ImageView imageView, String imageUrl, Drawable placeholder, RequestOptions requestOptions, ImageOptions imageOptions, IContentManager.IContentListener contentListener, Drawable fallback) {
        try {
            if (checkTag(imageView, imageUrl)) {
                // The placeholder goes through Glide first; its into() is posted to the main
                // thread ahead of any later result, so the real image replaces it.
                if (placeholder != null) {
                    loadImage(imageView, imageUrl, requestOptions, imageOptions, placeholder, null);
                }

                final Bitmap memCachedImage;
                // Turning useMemCache off skips only this lookup; ImageLoadListener still adds the
                // decoded bitmap to the cache afterwards.
                if (imageOptions.useMemCache) {
                    memCachedImage = getBitmapFromMemCache(imageUrl);
                } else {
                    memCachedImage = null;
                }

                if (memCachedImage == null) {
                    ImageLoadListener imageLoadListener = new ImageLoadListener(this, contentListener, imageOptions, imageView, imageUrl, requestOptions, fallback);

                    // Anything PSUtils does not accept as a URL is treated as the name of a
                    // drawable resource in the view's package.
                    if (PSUtils.isValidUrl(imageUrl)) {
                        if (imageOptions != null && imageOptions.checkForDownloaded) {
                            // On a cache hit, loadComplete passes the stored path or URL to the
                            // content manager; on a miss, the original URL is fetched. Both report
                            // to the same ImageLoadListener, so the memory cache key stays
                            // imageUrl even when the bytes came from a local copy.
                            ICacheListener cacheListener = new ICacheListener() {
                                @Override
                                public void loadComplete(Object pathOrUrl) {
                                    mReaderManager.getContentManager().getImage(String.valueOf(pathOrUrl), new ContentOptions(imageOptions), imageLoadListener);
                                }

                                @Override
                                public void failed(String cacheKey, boolean isResource) {
                                    mReaderManager.getContentManager().getImage(imageUrl, new ContentOptions(imageOptions), imageLoadListener);
                                }
                            };

                            mReaderManager.getCacheManager().getCachedObjectByUrl(imageUrl, cacheListener);
                        } else {
                            mReaderManager.getContentManager().getImage(imageUrl, new ContentOptions(imageOptions), imageLoadListener);
                        }
                    } else {
                        // Passing no listener keeps getDrawable from reporting; a missing resource
                        // is reported once below as INVALID_IMAGE.
                        Drawable drawable = getDrawable(imageView.getContext(), imageUrl, null);
                        if (drawable != null) {
                            // The resource drawable is not stored in mMemCache; on success the
                            // listener gets deliverContent(null), as no bytes exist.
                            loadImage(imageView, imageUrl, requestOptions, imageOptions, drawable, new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    if (contentListener != null) {
                                        contentListener.deliverContent(null);
                                    }
                                    return false;
                                }
                            });
                        } else {
                            if (contentListener != null)
                                contentListener.failed(new ContentException(ContentException.Reason.INVALID_IMAGE, TAG));
                        }
                    }
                } else {
                    // A cached bitmap is loaded at its own size, and the listener is given null
                    // content since no bytes were fetched.
                    loadImage(imageView, imageUrl, requestOptions, imageOptions, memCachedImage, new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            if (contentListener != null) {
                                contentListener.deliverContent(null);
                            }
                            return false;
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The wrapper's failure path loads the fallback drawable, then reports EXCEPTION to
            // the caller.
            if (contentListener != null) {
                contentListener.failed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
            }
        }
    }

    /**
     * Turns a byte array, Bitmap or Drawable into a Glide request and posts it into the view on
     * the main thread; any other object type produces no request and no callback. It returns early
     * when the view's context is destroyed or the tag no longer matches. It catches every
     * exception, so listeners hear nothing of failures here.
     */
    final void loadImage(ImageView imageView, String imageUrl, RequestOptions requestOptions, ImageOptions imageOptions, @NonNull Object object, @Nullable RequestListener<?> listener) {
        try {
            final Context context = imageView.getContext();
            if (PSUtils.isDestroyed(context)) {
                return;
            }
            if (!checkTag(imageView, imageUrl)) {
                return;
            }

            // The per-call placeholder and error options are layered over the cache-disabling
            // defaults.
            GlideRequests glideRequests = GlideApp.with(context)
                    .setDefaultRequestOptions(mDefaultRequestOptions)
                    .applyDefaultRequestOptions(requestOptions);

            GlideRequest glideRequest = null;
            if (object instanceof byte[]) {
                byte[] rawBytes = (byte[]) object;
                if (imageOptions != null && imageOptions.isEncrypted) {
                    // For encrypted images, the key is derived from the page GUID in the URL, and
                    // the decrypted bytes replace the raw ones before their size is read.
                    String pageGuid = PSEncryptionManager.getPageGuidFromUri(imageUrl);
                    byte[] decryptionKey = PSEncryptionManager.getDecryptionKey(pageGuid);
                    rawBytes = mReaderManager.getEncryptionManager().decryptImage(rawBytes, decryptionKey);
                }

                final int width;
                final int height;
                final BitmapFactory.Options options = new BitmapFactory.Options();
                // Reads only the dimensions, without allocating pixels; bytes that cannot be
                // decoded leave outWidth and outHeight at -1.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(rawBytes, 0, rawBytes.length, options);
                width = options.outWidth;
                height = options.outHeight;

                int finalWidth = width;
                int finalHeight = height;

                // Images reaching the screen size are bounded along the tighter-fitting side
                if (width >= mScreenSize[0] || height >= mScreenSize[1]) {
                    // Example on a 1080x1920 screen: a 2160x3000 image gives ratios 0.5 and 0.64,
                    // so width becomes 1080 and height round(1080*3000/2160)=1500. A 1000x4000
                    // image gives 1.08 and 0.48, so height becomes 1920 and width
                    // round(1920*0.25)=480. An 800x600 image keeps its size.
                    if ((float) mScreenSize[0] / width <= (float) mScreenSize[1] / height) {
                        finalWidth = mScreenSize[0];
                        finalHeight = (int) Math.round(finalWidth * (height / (double) width));
                    } else {
                        double aspectRatio = (double) width / height;
                        finalHeight = mScreenSize[1];
                        finalWidth = (int) Math.round(finalHeight * aspectRatio);
                    }
                }

                // Undecodable or empty images end here: the view keeps its placeholder and no
                // listener is told.
                if (finalWidth <= 0 || finalHeight <= 0) {
                    Log.e(TAG, "loadImage - bitmap width: " + finalWidth + " height: " + finalHeight);
                } else {
                    if (listener != null) {
                        // The unchecked cast expects callers passing bytes or a Bitmap to supply a
                        // RequestListener<Bitmap>; override makes Glide produce exactly the
                        // computed size.
                        glideRequest = glideRequests.asBitmap()
                                .addListener((RequestListener<Bitmap>) listener)
                                .load(rawBytes)
                                .override(finalWidth, finalHeight);
                    } else {
                        glideRequest = glideRequests.asBitmap()
                                .load(rawBytes)
                                .override(finalWidth, finalHeight);
                    }
                }
            } else if (object instanceof Bitmap) {
                Bitmap bitmap = (Bitmap) object;
                // A recycled bitmap produces no request, so the view is left as it is.
                if (!bitmap.isRecycled()) {
                    if (listener != null) {
                        glideRequest = glideRequests.asBitmap()
                                .addListener((RequestListener<Bitmap>) listener)
                                .load(bitmap)
                                .override(Target.SIZE_ORIGINAL);
                    } else {
                        glideRequest = glideRequests.asBitmap()
                                .load(bitmap)
                                .override(Target.SIZE_ORIGINAL);
                    }
                }
            } else if (object instanceof Drawable) {
                Drawable drawable = (Drawable) object;
                if (listener != null) {
                    glideRequest = glideRequests.asDrawable()
                            .addListener((RequestListener<Drawable>) listener)
                            .load(drawable)
                            .override(Target.SIZE_ORIGINAL);
                } else {
                    glideRequest = glideRequests.asDrawable()
                            .load(drawable)
                            .override(Target.SIZE_ORIGINAL);
                }
            }
            if (glideRequest != null) {
                // All three kinds are downsampled to fit centered and fade in.
                GlideRequest transition = glideRequest.downsample(DownsampleStrategy.FIT_CENTER)
                        .transition(GenericTransitionOptions.with(android.R.anim.fade_in));
                // Glide's into() must run on the main thread; the context and tag are checked
                // again because the view may be rebound between posting and running.
                mUiHandler.post(() -> {
                    try {
                        if (!PSUtils.isDestroyed(context)) {
                            if (checkTag(imageView, imageUrl)) {
                                transition.into(imageView);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void tint(ImageView imageView, int color) {
    }

    @Override
    public Drawable getDrawable(Context context, String drawableName) {
        return getDrawable(context, drawableName, null);
    }

    @Override
    public Drawable getDrawable(Context context, String drawableName, IContentManager.IContentListener<ByteContent> imageContentListener) {
        try {
            // Looks the name up among the drawable resources of the context's package;
            // getIdentifier returns 0 when none exists. Both lookup failures return null and
            // report INVALID_IMAGE to the listener, while an exception returns null without
            // reporting.
            int drawableResourceId = context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
            if (drawableResourceId > 0) {
                Drawable drawable = ContextCompat.getDrawable(context, drawableResourceId);
                if (drawable != null) {
                    return drawable;
                } else {
                    if (imageContentListener != null)
                        imageContentListener.failed(new ContentException(ContentException.Reason.INVALID_IMAGE, TAG));
                }
            } else {
                if (imageContentListener != null)
                    imageContentListener.failed(new ContentException(ContentException.Reason.INVALID_IMAGE, TAG));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public void downloadImage(Context context, String imageUrl, IContentManager.IContentListener<ByteContent> imageContentListener) {
        try {
            final ImageOptions imageOptions = new ImageOptions();

            // Runs on the background handler with default options: useMemCache is true and
            // checkForDownloaded is false, so a cache miss goes straight to the content manager.
            mHandler.post(() -> {
                try {
                    final Bitmap memCachedImage;
                    if (imageOptions.useMemCache) {
                        memCachedImage = getBitmapFromMemCache(imageUrl);
                    } else {
                        memCachedImage = null;
                    }

                    if (memCachedImage == null) {
                        IContentManager.IContentListener<ByteContent> downloadListener = new IContentManager.IContentListener<ByteContent>() {
                            @Override
                            public void deliverContent(ByteContent object) {
                                // Decodes the fetched bytes once to fill the memory cache; if
                                // decoding yields null, nothing is cached, but the caller still
                                // gets the original bytes.
                                addToMemCache(imageUrl, BitmapFactory.decodeByteArray(object.getContent(), 0, object.getContent().length));

                                if (imageContentListener != null)
                                    imageContentListener.deliverContent(object);
                            }

                            @Override
                            public void failed(ContentException exception) {
                                Log.e(TAG, "failed: " + imageUrl);
                                if (imageContentListener != null)
                                    imageContentListener.failed(exception);
                            }
                        };

                        if (PSUtils.isValidUrl(imageUrl)) {
                            if (imageOptions != null && imageOptions.checkForDownloaded) {
                                ICacheListener cacheListener = new ICacheListener() {
                                    @Override
                                    public void loadComplete(Object pathOrUrl) {
                                        mReaderManager.getContentManager().getImage(String.valueOf(pathOrUrl), new ContentOptions(imageOptions), downloadListener);
                                    }

                                    @Override
                                    public void failed(String cacheKey, boolean isResource) {
                                        mReaderManager.getContentManager().getImage(imageUrl, new ContentOptions(imageOptions), downloadListener);
                                    }
                                };

                                mReaderManager.getCacheManager().getCachedObjectByUrl(imageUrl, cacheListener);
                            } else {
                                mReaderManager.getContentManager().getImage(imageUrl, new ContentOptions(imageOptions), downloadListener);
                            }
                        } else {
                            // A value that is not a valid URL is reported as EXCEPTION with an
                            // "Empty Image URL" message, whatever the value is.
                            if (imageContentListener != null)
                                imageContentListener.failed(new ContentException(ContentException.Reason.EXCEPTION, TAG, new Exception("Empty Image URL")));
                        }
                    } else {
                        try {
                            // A cache hit is re-encoded as PNG, where the quality argument has no
                            // effect, so the caller gets PNG bytes rather than the bytes first
                            // fetched.
                            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                            memCachedImage.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                            byte[] rawBytes = byteArrayOutputStream.toByteArray();

                            ByteContent byteContent = new ByteContent();
                            byteContent.setContent(rawBytes);

                            if (imageContentListener != null)
                                imageContentListener.deliverContent(byteContent);
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (imageContentListener != null)
                                imageContentListener.failed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (imageContentListener != null)
                        imageContentListener.failed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
