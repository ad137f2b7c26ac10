/*
 * Keeps SDK-wide state behind static access. init creates the instance, getInstance hands it out,
 * and each synchronized getter builds its manager on its first call. A manager that needs another
 * one triggers that one first: the edition manager needs the path manager, and the bookmark
 * manager needs the content and path managers. Readers are opened by intent: createReaderIntent
 * picks the action from the options' page type, and both loadReader overloads set the static
 * sReaderLoadListener before they start the activity.
 */
package com.sollario.reader_sdk;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.sollario.reader_sdk.component.action.IActionManager;
import com.sollario.reader_sdk.component.action.PSActionManager;
import com.sollario.reader_sdk.component.bookmarks.IBookmarkManager;
import com.sollario.reader_sdk.component.bookmarks.PSBookmarkManager;
import com.sollario.reader_sdk.component.config.PSConfigManager;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.content.IPathManager;
import com.sollario.reader_sdk.component.content.PSContentManager;
import com.sollario.reader_sdk.component.content.PSPathManager;
import com.sollario.reader_sdk.component.courier.PSCourierManager;
import com.sollario.reader_sdk.component.downloads2.IDownloadsManager;
import com.sollario.reader_sdk.component.downloads2.IEndpointManager;
import com.sollario.reader_sdk.component.downloads2.PSDownloadsManager;
import com.sollario.reader_sdk.component.downloads2.cache.ICacheManager;
import com.sollario.reader_sdk.component.downloads2.cache.PSCacheManager;
import com.sollario.reader_sdk.component.downloads2.edition.IEditionManager;
import com.sollario.reader_sdk.component.downloads2.edition.PSEditionManager;
import com.sollario.reader_sdk.component.encryption.PSEncryptionManager;
import com.sollario.reader_sdk.component.images.IImageManager;
import com.sollario.reader_sdk.component.images.PSImageManager;
import com.sollario.reader_sdk.component.listener.ReaderLoadListener;
import com.sollario.reader_sdk.component.media.PSMediaLoader;
import com.sollario.reader_sdk.component.object.config.PSConfig;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.parser.PSParserManager;
import com.sollario.reader_sdk.component.sharing.PSSharingManager;
import com.sollario.reader_sdk.component.text_to_speech.PSTTSManager;

import java.util.ArrayList;

/**
 * The SDK's entry point: a singleton made once by init, holding one of each manager. Managers are
 * built on first use (the edition manager in init, as it observes LiveData, which must start on the
 * main thread). The instance is assigned before any manager is built, since several managers call
 * getInstance() from their constructors.
 */
public class ReaderManager {
    public static final String ACTION_OPEN_READER = "com.sollario.reader_sdk.OPEN_READER";
    /**
     * Both actions are bound to the app's own package in createReaderIntent, so the app must
     * declare activities for them; otherwise startActivity in loadReader throws.
     */
    public static final String ACTION_OPEN_POPUPS = "com.sollario.reader_sdk.OPEN_POPUPS";

    /** Told when the reader opened last has loaded or failed. */
    public static ReaderLoadListener sReaderLoadListener;

    /**
     * The field is volatile because getInstance reads it without a lock, so readers see the
     * instance that init wrote inside its synchronized block.
     */
    private static volatile ReaderManager sInstance;
    /**
     * It is created with the class, so getReaderLoader works even before init has run.
     */
    private static final ReaderLoader sReaderLoader = new ReaderLoader();

    private final Application mApplication;
    private final IEndpointManager mEndpointManager;
    /**
     * The managers from here down are null until their getter first runs. They are read and
     * written only inside the synchronized getters, which lock on this instance.
     */
    private IActionManager mActionManager;
    private IContentManager mContentManager;
    private IPathManager mPathManager;
    private ICacheManager mCacheManager;
    private IDownloadsManager mDownloadsManager;
    private IEditionManager mEditionManager;
    private IBookmarkManager mBookmarkManager;
    private IImageManager mImageManager;
    private PSConfigManager mConfigManager;
    private PSCourierManager mCourierManager;
    private PSTTSManager mTTSManager;
    private PSEncryptionManager mEncryptionManager;
    private PSSharingManager mSharingManager;
    private PSParserManager mParserManager;
    private PSMediaLoader mMediaLoader;

    private ReaderManager(Application application, IEndpointManager endpointManager) {
        mApplication = application;
        mEndpointManager = endpointManager;
    }

    /** Call once, on the main thread; later calls with the same application are ignored. */
    public static void init(Application application, IEndpointManager endpointManager) {
        synchronized (ReaderManager.class) {
            // A call with a different Application replaces the instance. The new instance starts
            // with no managers, and every manager is built again on demand.
            if (sInstance != null && sInstance.mApplication == application) return;
            sInstance = new ReaderManager(application, endpointManager);
        }
        // This runs outside the lock, after the assignment, because PSEditionManager's constructor
        // can reach getInstance(). The early return skips it on a repeat call, since that instance
        // already built its edition manager.
        sInstance.getEditionManager();
    }

    public static ReaderManager getInstance() {
        // Returns null until init has run. The callers shown in the activities check for null.
        return sInstance;
    }

    public static ReaderLoader getReaderLoader() {
        return sReaderLoader;
    }

    /** Saves the config so that later starts use it. */
    public static void saveReaderConfig(PSConfig config, String name) {
        // Before init nothing is saved.
        if (sInstance != null) sInstance.getConfigManager().saveConfig(config, name);
    }

    public Application getApplicationContext() {
        return mApplication;
    }

    public IEndpointManager getEndpointManager() {
        return mEndpointManager;
    }

    /**
     * The lock makes concurrent first calls share one manager. Java monitors are reentrant, so a
     * getter that calls another getter, as at 378 and 383, does not block itself.
     */
    public synchronized IActionManager getActionManager() {
        if (mActionManager == null) mActionManager = new PSActionManager();
        return mActionManager;
    }

    public synchronized IContentManager getContentManager() {
        if (mContentManager == null) mContentManager = new PSContentManager(mApplication);
        return mContentManager;
    }

    public synchronized IPathManager getPathManager() {
        if (mPathManager == null) mPathManager = new PSPathManager(mApplication);
        return mPathManager;
    }

    public synchronized ICacheManager getCacheManager() {
        if (mCacheManager == null) mCacheManager = new PSCacheManager(mApplication);
        return mCacheManager;
    }

    public synchronized IDownloadsManager getDownloadsManager() {
        if (mDownloadsManager == null) mDownloadsManager = new PSDownloadsManager(mApplication);
        return mDownloadsManager;
    }

    public synchronized IEditionManager getEditionManager() {
        // The path manager is built first if needed and then passed in, so both share the single
        // path manager instance.
        if (mEditionManager == null) mEditionManager = new PSEditionManager(mApplication, getPathManager());
        return mEditionManager;
    }

    public synchronized IBookmarkManager getBookmarkManager() {
        if (mBookmarkManager == null) mBookmarkManager = new PSBookmarkManager(getContentManager(), getPathManager());
        return mBookmarkManager;
    }

    public synchronized IImageManager getImageManager() {
        if (mImageManager == null) mImageManager = new PSImageManager(mApplication);
        return mImageManager;
    }

    public synchronized PSConfigManager getConfigManager() {
        if (mConfigManager == null) mConfigManager = new PSConfigManager(mApplication);
        return mConfigManager;
    }

    public synchronized PSCourierManager getCourierManager() {
        if (mCourierManager == null) mCourierManager = new PSCourierManager();
        return mCourierManager;
    }

    public synchronized PSTTSManager getTTSManager() {
        if (mTTSManager == null) mTTSManager = new PSTTSManager(mApplication);
        return mTTSManager;
    }

    public synchronized PSEncryptionManager getEncryptionManager() {
        if (mEncryptionManager == null) mEncryptionManager = new PSEncryptionManager();
        return mEncryptionManager;
    }

    public synchronized PSSharingManager getSharingManager() {
        if (mSharingManager == null) mSharingManager = new PSSharingManager();
        return mSharingManager;
    }

    public synchronized PSParserManager getParserManager() {
        if (mParserManager == null) mParserManager = new PSParserManager();
        return mParserManager;
    }

    public synchronized PSMediaLoader getMediaLoader() {
        if (mMediaLoader == null) mMediaLoader = new PSMediaLoader(mApplication);
        return mMediaLoader;
    }

    /** Pages run right to left when the app's layout direction is right to left. */
    public boolean isRightToLeftMode() {
        // The configuration is read on every call, so a change of layout direction shows on the
        // next call.
        return mApplication.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /** Each opened page or bookmark gets a reader of its own. */
    public boolean getUseSingleReaderInstance() {
        // Always false, so callers open a separate reader each time.
        return false;
    }

    /**
     * The intent that opens a reader: the app's activity for ACTION_OPEN_POPUPS when the options ask
     * for page type "popup", else for ACTION_OPEN_READER. The options travel as
     * "arg_content_options", the edition (if any) through the courier.
     */
    public Intent createReaderIntent(Context context, ReaderEdition edition, ContentOptions options) {
        // Null options, or any page type other than "popup", gives ACTION_OPEN_READER.
        boolean popup = options != null && "popup".equals(options.pageType);
        Intent intent = new Intent(popup ? ACTION_OPEN_POPUPS : ACTION_OPEN_READER);
        intent.setPackage(context.getPackageName());
        intent.putExtra("arg_content_options", options);
        // The page-id overload passes a null edition, so no courier object rides along.
        // PSPopupContainerActivity then has no edition unless one comes from its saved state.
        if (edition != null) getCourierManager().passObjectViaIntent(intent, edition);
        return intent;
    }

    /** Opens a new reader on the edition; the reader it replaces (readerContext) is closed. */
    public void loadReader(AppCompatActivity context, AppCompatActivity readerContext, ReaderEdition edition,
                           ContentOptions options, ReaderLoadListener listener) {
        // Unlike ReaderLoader, this replaces the listener even with null.
        sReaderLoadListener = listener;
        context.startActivity(createReaderIntent(context, edition, options));
        // The old reader is finished only after the new one has been started, and never when it is
        // the launching activity itself.
        if (readerContext != null && readerContext != context) readerContext.finish();
    }

    /** Opens a new reader at the first of the page ids (the publication's reader finds its edition). */
    public void loadReader(AppCompatActivity context, ArrayList<String> pageIds, ContentOptions options, ReaderLoadListener listener) {
        // A non-null options object from the caller is changed in place here.
        if (options == null) options = new ContentOptions();
        // Example: pageIds ["p7", "p8"] with an empty pageId gives pageId "p7". A pageId that is
        // already set is kept, and an empty list leaves the pageId empty.
        if (TextUtils.isEmpty(options.pageId) && pageIds != null && !pageIds.isEmpty()) options.pageId = pageIds.get(0);
        sReaderLoadListener = listener;
        context.startActivity(createReaderIntent(context, null, options));
    }
}
