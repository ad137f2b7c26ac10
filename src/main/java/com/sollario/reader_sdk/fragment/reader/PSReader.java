/*
 * Runs an abstract fragment that shows a page collection as a swipeable pager of single pages or
 * two-page spreads, and keeps the shown page across restarts, rotations and fit-to-width toggles.
 * A collection enters through setPageCollection or updateCollection. loadReader then calls
 * loadCollection, which fetches or observes the live collection. Each delivery reaches
 * onCollectionObserved, then observePages and loadPages, which build the page groups and post
 * loadContent to bind the adapter and jump to the wanted page. The pending jump page lives both in
 * mPostLoadPageJumpNum and in internal preferences. Reader actions are handled and broadcast
 * through the shared action manager.
 */
package com.sollario.reader_sdk.fragment.reader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.viewpager.widget.ViewPager;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.adapter.BasePagerAdapter;
import com.sollario.reader_sdk.adapter.reader.PSPagesAdapter;
import com.sollario.reader_sdk.adapter.reader.PagesAdapter;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.action.Action.ActionName;
import com.sollario.reader_sdk.component.action.Action.ActionParam;
import com.sollario.reader_sdk.component.action.ReaderActionListener;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.listener.PageSelectedListener;
import com.sollario.reader_sdk.component.listener.ReaderLoadListener;
import com.sollario.reader_sdk.component.livedata.DistinctLiveData;
import com.sollario.reader_sdk.component.object.config.PSConfig;
import com.sollario.reader_sdk.component.object.config.PSConfigFloatingMenu;
import com.sollario.reader_sdk.component.object.config.PSConfigGenericReader;
import com.sollario.reader_sdk.component.object.config.PSConfigGenericReaderSettings;
import com.sollario.reader_sdk.component.object.config.PSConfigItemState.ITEM_STATE;
import com.sollario.reader_sdk.component.object.content.BaseContent;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.MediaObject;
import com.sollario.reader_sdk.component.object.content.PageCollection;
import com.sollario.reader_sdk.component.object.content.PageGroup;
import com.sollario.reader_sdk.component.object.content.PageGroups;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.object.content.ReaderPage;
import com.sollario.reader_sdk.component.preferences.ReaderPreferences;
import com.sollario.reader_sdk.component.reader.ReaderPager;
import com.sollario.reader_sdk.component.threading.PSThreadManager;
import com.sollario.reader_sdk.fragment.BaseFragment;
import com.sollario.reader_sdk.fragment.page.PageFragment;
import com.sollario.reader_sdk.util.PSUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

abstract public class PSReader<T extends PageCollection>
        extends
        BaseFragment
        implements
        IReader<T>,
        ReaderActionListener {

    private static final String TAG = "PS_" + PSReader.class.getSimpleName();
    public static String PAGE_NUM_SEPARATOR = " / ";
    /**
     * Background colour for the pager. The value 0 means none has been chosen yet, so
     * setupArguments then reads the colour from the config manager.
     */
    protected int mBgColor = 0;
    /**
     * Page number to show after the next load, or -1 when nothing is pending. On -1,
     * getPostLoadPageJumpNum falls back to the value saved in internal preferences. Any value from
     * 0 up is also written to those preferences by setPostLoadPageJumpNum.
     */
    protected int mPostLoadPageJumpNum = -1;//null value
    /**
     * Orientation seen on the last updateOrientation call. It stays UNDEFINED until init or
     * setupComponents reads the real configuration, so a comparison made before then counts as a
     * change.
     */
    protected int mCurrentOrientation = Configuration.ORIENTATION_UNDEFINED; //Starting default
    protected int mPreviousOrientation = Configuration.ORIENTATION_UNDEFINED;//Starting default
    /*****************************************************************
     FLAGS
     : Enhance modularity, setting flags doesn't take effect until the flag is consumed...
     *****************************************************************/
    protected boolean mChangingCollection;
    /**
     * loadReader sets this from updateOrientation on every call, and a successful loadContent
     * clears it. While it is true, loadContent runs the pending page jump.
     */
    protected boolean mChangingOrientation;// candidates for OR together
    /**
     * setFitToWidth raises this when the mode really changes, or on first load. loadReader turns
     * it into a page-group rebuild, and loadContent clears it after the jump.
     */
    protected boolean mChangingFitToWidth;/// candidates for OR together ^
    /**
     * One-shot flag: when set, the next onResume skips loadReader and clears it.
     */
    protected boolean mBlockReaderLoad;
    /**
     * LiveData sources for single pages, observed with the view lifecycle owner. A non-null empty
     * list tells loadReader that the collection still has to be loaded; null means no observation
     * is set up.
     */
    private List<LiveData<? extends BaseReaderPage>> mObservedPages;
    protected ReaderLoadListener mLoadListener;
    /**
     * Written by the reset runnable posted on mHandler and read elsewhere, so volatile keeps the
     * latest value visible across threads.
     */
    protected volatile boolean mActionInProgress = false;
    /**
     * Clears mActionInProgress and broadcasts BLOCK_FURTHER_ACTIONS with STATE false, so listeners
     * stop blocking input. onResume and onDestroy cancel any pending run before they reset the
     * flag themselves.
     */
    protected final Runnable mResetActionInProgressRunnable = () -> {
        try {
            PSReader.this.mActionInProgress = false;
            Action action = new Action();
            action.setName(Action.ActionName.BLOCK_FURTHER_ACTIONS);
            action.addParam(Action.ActionParam.STATE, false);
            ReaderManager.getInstance().getActionManager().notify(action);
        } catch (Exception e) {
            e.printStackTrace();
        }
    };
    /**
     * isFitToWidth and isDualPageSpread hold the raw requested modes, and forceDualPageSpread
     * overrides both through the getters: a forced spread makes isDualPageSpread() true and
     * isFitToWidth() false. wasFitToWidth keeps the mode from before the last change.
     * mPageGroupsNeedUpdate asks loadReader to rebuild the groups.
     */
    protected boolean isFitToWidth,
            isDualPageSpread,
            forceDualPageSpread,
            wasFitToWidth,
            mPageGroupsNeedUpdate;
    /**
     * The current page, its group and its pager index, kept in step by updateCurrentPage.
     * mCurrentPageIndex is -1 after resetContents until a page is selected.
     */
    protected BaseReaderPage mCurrentPage;
    protected PageGroup mCurrentPageGroup;
    protected String mCurrentPageId;
    protected int mCurrentPageIndex,
            mPreviousPageIndex;
    /**
     * Grouping of the collection's pages into pager items. It is null until loadPages adopts one,
     * and hasContent needs it to be non-null.
     */
    protected PageGroups mPageGroups;
    protected PagesAdapter mPagesAdapter;
    protected T mPageCollection;
    protected ContentOptions mContentOptions;
    protected ReaderPager mViewPager;
    /**
     * Page type taken from the fragment arguments. The value popup stops updateDoublePaged from
     * changing the spread mode.
     */
    protected String mPageType;
    protected ViewPager.OnPageChangeListener mOnPageChangeListener;
    /**
     * loadPages posts this to mUIHandler, so binding happens after the current call stack ends.
     * onDestroy removes any pending posts.
     */
    protected final Runnable mLoadContentRunnable = () -> loadContent(true);
    /**
     * onAttach fills this with the parent fragment manager only when setPopupFragmentManager has
     * not already supplied one.
     */
    protected FragmentManager mPopupFragmentManager;
    /**
     * When true, the next trackEditionOpened sends nothing and resets the flag, so reloads caused
     * by mode changes are not counted as an opening.
     */
    private boolean alreadyTrackedOpening = false;
    /**
     * The collection replaced by the last resetContents, or the one stored by onCollectionObserved
     * during a switch. shouldResetAdapter compares its id with the current one to decide whether
     * the pager needs its adapter set again.
     */
    private T mPreviousCollection;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle saved) {
        // When the config disallows screenshots, the window's secure flag is requested before the
        // view is returned.
        View rootView = super.onCreateView(layoutInflater, viewGroup, saved);
        applyFlagSecure(!mReaderManager.getConfigManager().allowScreenshots());
        return rootView;
    }

    @Override
    public void onViewStateRestored(Bundle bundle) {
        super.onViewStateRestored(bundle);
        if (bundle != null) {
            alreadyTrackedOpening = bundle.getBoolean("trackedopening");
            mContentOptions = bundle.getParcelable("contentoptions");
            mPageType = bundle.getString("pagetype");
            forceDualPageSpread = bundle.getBoolean("forcedualpagespread");
            isDualPageSpread = bundle.getBoolean("dualpagespread");
            isFitToWidth = bundle.getBoolean("fitToWidth");
            wasFitToWidth = bundle.getBoolean("wasFitToWidth");
            // Bundle.getInt returns 0 for an absent key, so a bundle without postloadpagejump
            // restores 0 rather than the -1 marker. onRestoredEditionObtained only applies values
            // above 0.
            mPostLoadPageJumpNum = bundle.getInt("postloadpagejump");
            mCurrentOrientation = bundle.getInt("currentorientation");
            mPreviousOrientation = bundle.getInt("previousorientation");
            mCurrentPageId = bundle.getString("currentpageid");
            mCurrentPage = bundle.getParcelable("currentpage");
            mPreviousPageIndex = bundle.getInt("previouspageindex");
            // Only the edition guid is saved, so the collection is fetched again. The double cast
            // through the raw listener type lets a listener typed on T be passed where the content
            // manager expects PageCollection.
            String id = bundle.getString("editionguid");
            if(!TextUtils.isEmpty(id)){
                mReaderManager.getContentManager().getEdition(id,
                        (IContentManager.IContentListener<PageCollection>) (IContentManager.IContentListener) new IContentManager.IContentListener<T>() {
                    @Override
                    public void deliverContent(T pageCollection) {
                        onRestoredEditionObtained(pageCollection);
                    }

                    @Override
                    public void failed(ContentException e) {
                        // Restore failures reach the load listener only when one is set; otherwise
                        // they are dropped here.
                        if(mLoadListener != null) {
                            mLoadListener.failed(e);
                        }
                    }
                });
            }
        }
    }

    /**
     * Builds options from the restored ContentOptions, or from defaults, and carries the saved
     * jump page into options.pageNum so loadSettings prefers it. Example: a saved jump of 7 gives
     * pageNum 7, while a saved 0 or -1 leaves pageNum as it was. updateCollection then either
     * merges the content or switches collections.
     */
    protected void onRestoredEditionObtained(T edition){
        try {
            ContentOptions options = mContentOptions;
            if (options == null) {
                options = new ContentOptions();
            }
            if (mPostLoadPageJumpNum > 0) {
                options.pageNum = mPostLoadPageJumpNum;
            }
            updateCollection(edition, options);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Fills the manager only when none was set through setPopupFragmentManager, so an
            // explicitly supplied manager survives reattachment.
            if (isAdded() && mPopupFragmentManager == null) {
                mPopupFragmentManager = getParentFragmentManager();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Added again so this reader is the one adding action params after another reader
            // (the article reader) was on top.
            mReaderManager.getActionManager().addObserver(this);
            mReaderManager.getActionManager().enableObserver(this);
            // Cancels a pending reset and clears the in-progress flag directly, so no delayed
            // reset fires after the flag has already been cleared here.
            mHandler.removeCallbacks(mResetActionInProgressRunnable);
            mActionInProgress = false;
            // The block flag skips exactly one load and then resets.
            if(!mBlockReaderLoad) {
                loadReader();
            }else{
                mBlockReaderLoad = false;
            }
            // A page asked for while not resumed (the article reader's result arrives before
            // onResume) was stored as a jump: go there now.
            if (hasContent() && mPostLoadPageJumpNum > 0) {
                doPostLoadPageJump();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Decides how much to reload from the current flags. An orientation change or first load
     * updates the spread settings, and a fit-to-width change marks the groups stale. A collection
     * change, or an empty page-observer list, reloads the collection; otherwise stale groups are
     * rebuilt in place.
     */
    protected void loadReader(){
        try {
            // The assignment inside the condition refreshes mChangingOrientation on every call.
            // Because of the short-circuit ||, isFirstLoad is only checked when the orientation is
            // unchanged.
            if ((mChangingOrientation = updateOrientation(getResources().getConfiguration().orientation)) ||
                    isFirstLoad()) {
                // ORIENTATION_CHANGED is broadcast only after the first load; on the first load
                // this call just computes the spread.
                onOrientationChanged(!isFirstLoad());
            }
            if (mChangingFitToWidth) {
                mPageGroupsNeedUpdate = true;
                Log.d(TAG, "loadReader: mChangingFitToWidth " + mChangingFitToWidth);
            }
            // A non-null but empty mObservedPages means setPageCollection or setupComponents ran
            // and no pages are observed yet.
            if (mChangingCollection || (mObservedPages != null && mObservedPages.size() == 0)) {
                loadCollection();
            } else if (mPageGroupsNeedUpdate) {
                loadPages(mPageGroups, shouldBeDualPageSpread(), mReaderManager.isRightToLeftMode());
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        try {
            // Remembers the orientation and the shown page number, so the next resume can detect a
            // rotation and return to that page. The page number is also persisted under the
            // edition's preference key.
            mPreviousOrientation = mCurrentOrientation;
            // The observer is disabled rather than removed, so onResume can enable it again;
            // onDestroy is what removes it.
            mReaderManager.getActionManager().disableObserver(this);
            if (mCurrentPage != null) {
                setPostLoadPageJumpNum(mCurrentPage.getPageNum());
            }
            // savePSConfig returns false here, so the config is written only when an override
            // returns true.
            if (savePSConfig()) {
                PSConfig config = mReaderManager.getConfigManager().getConfig();
                if (config != null) {
                    ReaderManager.saveReaderConfig(config, "renewal_psconfigfile");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores reader state under the keys that onViewStateRestored reads. The collection itself
        // is not stored, only its edition guid, and only when a collection is loaded.
        super.onSaveInstanceState(outState);
        outState.putParcelable("contentoptions", mContentOptions);
        outState.putString("pagetype", mPageType);
        outState.putBoolean("forcedualpagespread", forceDualPageSpread);
        outState.putBoolean("dualpagespread", isDualPageSpread);
        outState.putBoolean("fitToWidth", isFitToWidth);
        outState.putBoolean("wasFitToWidth", wasFitToWidth);
        outState.putInt("postloadpagejump", mPostLoadPageJumpNum);
        outState.putInt("currentorientation", mCurrentOrientation);
        outState.putInt("previousorientation", mPreviousOrientation);
        outState.putString("currentpageid", mCurrentPageId);
        outState.putInt("previouspageindex", mPreviousPageIndex);
        outState.putParcelable("currentpage", mCurrentPage);
        outState.putBoolean("trackedopening", alreadyTrackedOpening);
        if (mPageCollection != null) {
            outState.putString("editionguid", mPageCollection.getEditionGuid());
        }
    }

    /**
     * Clears every page-position field and the grouping, drops the page observers, and keeps the
     * outgoing collection in mPreviousCollection so shouldResetAdapter can tell an edition switch
     * from a refresh. mContentOptions and the mode flags are kept.
     */
    protected void resetContents() {
        mPostLoadPageJumpNum = -1;
        mCurrentPage = null;
        mCurrentPageId = null;
        mCurrentPageGroup = null;
        mCurrentPageIndex = -1;
        mPreviousPageIndex = -1;
        mPageGroups = null;
        mPagesAdapter = null;
        clearObservedPages();
        mPreviousCollection = mPageCollection;
        mPageCollection = null;
    }

    protected void clearObservedPages() {
        if (mObservedPages != null) {
            try {
                // getViewLifecycleOwner throws when no view exists. In that case the catch skips
                // the removal, and the list is still dropped below.
                LifecycleOwner lifecycleOwner = getViewLifecycleOwner();
                for (LiveData<? extends BaseReaderPage> page : mObservedPages) {
                    page.removeObservers(lifecycleOwner);
                }
            } catch (Exception e) {
                //ignore...view is already garbage
            }
            mObservedPages = null;
        }
    }

    @Override
    public void onDestroyView() {
        clearObservedPages();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // EDITION_CLOSED is sent while mPageCollection is still set, because resetContents clears
        // it next. The remaining steps release the pager adapter, the pending callbacks and the
        // action-manager observer.
        trackEditionClosed();
        resetContents();
        mLoadListener = null;
        if (mViewPager != null) {
            mViewPager.setAdapter(null);
            mViewPager = null;
        }
        mContentOptions = null;
        mPostLoadPageJumpNum = -1;
        mCurrentOrientation = Configuration.ORIENTATION_UNDEFINED;
        mPreviousOrientation = Configuration.ORIENTATION_UNDEFINED;
        mActionInProgress = false;
        mHandler.removeCallbacks(mResetActionInProgressRunnable);
        mUIHandler.removeCallbacks(mLoadContentRunnable);
        mPageType = null;
        mReaderManager.getActionManager().removeObserver(this);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results with data are used. Request code 10011 reads
        // pageBrowserSelectedPage and 10015 reads arg_parent_page; any other code leaves page at
        // 0, so nothing happens.
        if (resultCode == Activity.RESULT_OK && data != null) {
            try {
                Bundle extras = data.getExtras();
                if (extras != null) {
                    int page = 0;
                    if (requestCode == 10011) {
                        page = extras.getInt("pageBrowserSelectedPage");
                    } else  if( requestCode ==  10015 ){
                        page = extras.getInt("arg_parent_page");
                    }
                    // getInt returns 0 when the extra is absent, and this check ignores 0.
                    if (page > 0) {
                        goToPage(page);
                    }
                }
            } catch (Exception e) {
                onContentException(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
            }
        }
    }

    /**
     * Subclasses return true to have onPause write the current config under renewal_psconfigfile.
     */
    protected boolean savePSConfig() {
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            // Rotation is handled here only while the fragment is usable and resumed. Otherwise
            // the change is picked up when onResume calls loadReader.
            if (usableAndResumed()) {
                loadReader();
            }
        } catch (Exception e) {
            readerLoadFailure(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    /**
     * Update doublePaged for current orientation and cascades to ViewPager adapter
     */
    public void onOrientationChanged(boolean doNotify) {
        onOrientationChanged(mCurrentOrientation, doNotify);
    }

    /**
     * Recomputes the spread modes for the given orientation. It can also broadcast
     * ORIENTATION_CHANGED, carrying the orientation and the edition params.
     */
    public void onOrientationChanged(int orientation, boolean doNotify) {
        try {
            updateDoublePaged(orientation);
            if (doNotify) {
                Action action = new Action(Action.ActionName.ORIENTATION_CHANGED, TAG);
                action.addParam(Action.ActionParam.ORIENTATION, orientation);
                addDefaultParams(action);
                mReaderManager.getActionManager().notify(action);
            }
        } catch (Exception e) {
            readerLoadFailure(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    abstract protected PageGroups getPopups();

    /**
     * Reads the starting orientation so the first loadReader compares against the real value, and
     * clears both change flags.
     */
    private void init() {
        try {
            mCurrentOrientation = getResources().getConfiguration().orientation;
            mChangingOrientation = false;
            mChangingFitToWidth = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isLandscape() {
        return isLandscape(getResources().getConfiguration());
    }

    public boolean isLandscape(Configuration config) {
        return isLandscape(config.orientation);
    }

    public boolean isLandscape(int orientation) {
        return orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    abstract protected void openPopupsList(BaseReaderPage article);

    @Nullable
    public T getPageCollection() {
        return mPageCollection;
    }

    /**
     * Switches to a new collection. EDITION_CLOSED goes out for the old one before resetContents
     * clears it. mChangingCollection tells loadReader and loadSettings to treat this as a switch,
     * and the fresh empty observer list makes loadReader call loadCollection.
     */
    public void setPageCollection(PageCollection collection) {
        try {
            Log.d(TAG, "setEdition: " + collection);
            trackEditionClosed();
            mChangingCollection = true;
            resetContents();
            mPageCollection = (T) collection;
            mObservedPages = new ArrayList<>();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateCollection(@NonNull PageCollection pageCollection) {
        try {
            // Keeps the current options when they exist; otherwise a default ContentOptions is
            // used.
            updateCollection(pageCollection, mContentOptions != null ? mContentOptions : new ContentOptions());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mix contents in with existing
     */
    @Override
    public void updateCollection(@NonNull PageCollection pageCollection, @NonNull ContentOptions options) {
        // Collections are matched by getId. The same id merges the new content into the existing
        // object, so pager state and observers stay. A different id, or no current collection,
        // resets and reloads from scratch. The options are replaced in both cases.
        try {
            mContentOptions = options;
            if (mPageCollection != null && mPageCollection.getId().equals(pageCollection.getId())) {
                mPageCollection.addContent(pageCollection);
            } else {
                //New Page Collection
                setPageCollection(pageCollection);
                loadReader();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves the pager to the pending jump page once the groups and adapter exist, and returns the
     * pager index used, or -1 when the jump could not run. It tries the current page when the
     * numbers match, then the groups' page-number lookup, then a scan of each group, and falls
     * back to the first index. The in-memory jump is cleared afterwards; the preference copy
     * stays.
     */
    public int doPostLoadPageJump() {
        try {
            if (hasContent()) {
                int firstPageIndex = mPageGroups.getFirstPageIndex();
                int lastPageIndex = mPageGroups.getLastPageIndex();
                int jumpPnum = getPostLoadPageJumpNum();
                if (mViewPager != null && mViewPager.getAdapter() != null && mPagesAdapter != null) {
                    if (jumpPnum > -1 || mIsFirstLoad) {
                        BaseReaderPage foundContent = null;
                        if (mCurrentPage != null && jumpPnum == mCurrentPage.getPageNum()) {
                            foundContent = mCurrentPage;
                        } else if (jumpPnum > 0 && jumpPnum < mPageGroups.getPageCount()) {
                            foundContent = mPageGroups.getPageByPnum(jumpPnum);
                        }
                        if (foundContent == null) {
                            foundContent = findContentByPnum(jumpPnum);
                        }
                        int pagerIndex = foundContent == null ? firstPageIndex :mPageGroups.getIndexForPage(foundContent);
                        // In reversed (right-to-left) groups the first page has the highest index.
                        // Example: if reversed groups report first 9 and last 0, index 3 passes
                        // because 3 <= 9 and 3 >= 0. Unreversed groups with first 0 and last 9
                        // check 0 <= 3 <= 9.
                        boolean withinRange = mPageGroups.isReversed() ? pagerIndex <= firstPageIndex && pagerIndex >= lastPageIndex : pagerIndex >= firstPageIndex && pagerIndex <= lastPageIndex;
                        if (withinRange) {
                            int currentIndex = mViewPager.getCurrentItem();
                            if (currentIndex != pagerIndex) {
                                mViewPager.setCurrentItem(pagerIndex);
                            }
                            // Covers the case where the pager already shows pagerIndex, so no
                            // page-selected callback runs, but the reader's current page still
                            // differs.
                            if (mCurrentPageIndex != pagerIndex) {
                                onPageChanged(pagerIndex, false);
                            }
                        }else{
                            // For an out-of-range index, the current page becomes the first group
                            // without moving the pager, and the out-of-range index is still
                            // returned.
                            onPageChanged(firstPageIndex, false);
                        }
                        mPostLoadPageJumpNum = -1;//Reset prefetched index
                        return pagerIndex;
                    }
                }
            }
        } catch (Exception e) {
            readerLoadFailure(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
        return -1;
    }

    /**
     * Recomputes the forced and normal spread for an orientation. Landscape means dual spread
     * unless the page type is popup, and the groups are then marked for rebuild. The current page
     * is saved as the jump target unless a jump above 0 is already pending, so the rebuilt pager
     * returns to it. mPageType must be set; otherwise equals throws and readerLoadFailure reports
     * it.
     */
    public void updateDoublePaged(int orientation) {
        try {
            Log.d(TAG, "updateDoublePaged: ");
            // Makes the next trackEditionOpened skip one EDITION_OPENED; on the first load the
            // opening still counts.
            if (!isFirstLoad()) alreadyTrackedOpening = true;//prevent opening from tracking screen widget interaction
            setForcedDualPageSpread(checkForceDPS(orientation));
            if (!mPageType.equals("popup")) {
                setDualPageSpread(isLandscape(orientation), false);
                mPageGroupsNeedUpdate = true;
            }
            if (mCurrentPage != null && mPostLoadPageJumpNum < 1) {
                //orientation and dps change, load settings could still be in progress.
                setPostLoadPageJumpNum(mCurrentPage.getPageNum());
            }
        } catch (Exception e) {
            readerLoadFailure(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    public int getPageCount() {
        try {
            // Returns 0 until both the collection and its groups are loaded.
            if (hasContent()) {
                return mPageCollection.getPageCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public void setBlockReaderLoad(boolean blockReaderLoad){
        mBlockReaderLoad = blockReaderLoad;
    }

    public boolean isReaderLoadBlocked(){
        return mBlockReaderLoad;
    }

    public boolean hasContent() {
        return mPageCollection != null && mPageGroups != null;
    }

    //View
    public boolean shouldBeDualPageSpread() {
        // Example: a forced spread gives true whatever fit-to-width holds. An unforced landscape
        // spread with fit-to-width off gives true. Fit-to-width on without forcing gives false.
        return isDualPageSpread() && !isFitToWidth();
    }

    public boolean isForcedDualPageSpread() {
        return forceDualPageSpread;
    }

    public void setForcedDualPageSpread(boolean forced) {
        forceDualPageSpread = forced;
    }

    public boolean isDualPageSpread() {
        // A forced spread wins over the value derived from orientation.
        return forceDualPageSpread ? forceDualPageSpread : isDualPageSpread;
    }

    public void setDualPageSpread(boolean dualPageSpread, boolean withLoading) {
        // Only stores the flag; the groups change when loadReader next rebuilds them.
        isDualPageSpread = dualPageSpread;
    }

    public boolean isFitToWidth() {
        // A forced spread turns fit-to-width off in effect, whatever isFitToWidth holds.
        return !forceDualPageSpread &&  isFitToWidth;
    }

    /**
     * Stores the new mode, keeps the old one in wasFitToWidth, and saves the current page as the
     * jump target. When the mode changes, or on first load, it raises mChangingFitToWidth and
     * broadcasts UPDATED_FIT_TO_WIDTH. Example after the first load: false to true gives
     * wasFitToWidth false and a broadcast, while true to true sends nothing. It does not reload;
     * callers follow with loadReader. It also suppresses the next EDITION_OPENED.
     */
    public void setFitToWidth(boolean setFTW, boolean withLoading) {
        try {
            Log.d(TAG, "setFitToWidth: ");
            alreadyTrackedOpening = true;
            if (isFirstLoad()) {
                wasFitToWidth = setFTW;
            } else {
                wasFitToWidth = isFitToWidth;
            }
            isFitToWidth = setFTW;
            if (mCurrentPage != null) {
                setPostLoadPageJumpNum(mCurrentPage.getPageNum());
            }
            if (wasFitToWidth != isFitToWidth || isFirstLoad()) {
                mChangingFitToWidth = true;
                Action action = new Action(Action.ActionName.UPDATED_FIT_TO_WIDTH, TAG);
                action.addParam(Action.ActionParam.FIT_TO_WIDTH, isFitToWidth);
                mReaderManager.getActionManager().notify(action);
            }
        } catch (Exception e) {
            readerLoadFailure(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    @Override
    public BasePagerAdapter getPagesAdapter() {
        return mPagesAdapter;
    }

    public BaseReaderPage getCurrentPage() {
        return mCurrentPage;
    }

    public String getCurrentPageId() {
        return mCurrentPageId;
    }

    public int getCurrentPageIndex() {
        return mCurrentPageIndex;
    }

    public void updateCurrentPage(BaseReaderPage currentPage, int pageIndex, PageGroup pageGroup) {
        try {
            // A null page is stored, then throws on getId and is reported, so the id, index and
            // group keep their old values.
            mCurrentPage = currentPage;
            mCurrentPageId = currentPage.getId();
            mCurrentPageIndex = pageIndex;
            mCurrentPageGroup = pageGroup;
        } catch (Exception e) {
            readerLoadFailure(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    /**
     * Returns whether the orientation differs from the stored one, and if so moves the stored one
     * into mPreviousOrientation. A second call with the same value returns false.
     */
    public boolean updateOrientation(int orientation) {
        boolean orientationChanging = mCurrentOrientation != orientation;
        if (orientationChanging) {
            mPreviousOrientation = mCurrentOrientation;
            mCurrentOrientation = orientation;
        }
        return orientationChanging;
    }

    /**
     * Loads the settings first. If the collection has no page groups yet, it fetches the full
     * edition; if it has groups, it observes the live collection directly. Before a fetch, an
     * empty uniqueId defaults to the publication id and an empty requestedPath to the path
     * manager's temp dir for this publication and edition. mContentOptions must be non-null on the
     * fetch path; otherwise the error goes to onContentException.
     */
    public void loadCollection() {
        try {
            if (mPageCollection != null) {
                loadSettings();
                String editionId = mPageCollection.getId();
                if (mPageCollection.getPageGroups() == null) {
                    IContentManager.IContentListener listener = new IContentManager.IContentListener<PageCollection>() {
                        @Override
                        public void deliverContent(PageCollection pageCollection) {
                            // The ids match here, so updateCollection merges the content; the
                            // settings are then read again with the page list available.
                            updateCollection(pageCollection);
                            // The pages are known only now, so an options pageId resolves here.
                            loadSettings();
                            LiveData<T> ld = getLiveCollection(pageCollection.getId());
                            observeCollection(ld);
                        }

                        @Override
                        public void failed(ContentException e) {
                            onContentException(e);
                        }
                    };
                    if (TextUtils.isEmpty(mContentOptions.uniqueId)) {
                        mContentOptions.uniqueId = mPageCollection.getPublicationId();
                    }
                    if (TextUtils.isEmpty(mContentOptions.requestedPath)) {
                        mContentOptions.requestedPath =
                                mReaderManager.getPathManager().getTempDirFor(mPageCollection.getPublicationId(), editionId);
                    }
                    mReaderManager.getContentManager().getEdition(editionId, mContentOptions, listener);
                } else {
                    //New reader, Existing Edition
                    LiveData<T> liveData = getLiveCollection(editionId);
                    observeCollection(liveData);
                }
            }
        } catch (Exception e) {
            onContentException(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    /**
     * Asks the content manager for the distinct live edition with default options; the raw cast
     * adapts the result to LiveData<T>.
     */
    protected LiveData<T> getLiveCollection(String editionId) {
        return (LiveData<T>) (LiveData) mReaderManager.getContentManager().getDistinctLiveEdition(editionId, new ContentOptions());
    }

    /**
     * Resolves the page to open after loading and stores it with setPostLoadPageJumpNum. The order
     * of preference is options.pageNum above 0, then the page found by options.pageId, then the
     * pending or saved jump, and finally 1 when that jump is -1. Example: no options and no saved
     * jump give 1; a pageId matching page 12 gives 12.
     */
    protected void loadSettings() {
        try {
            PSConfig config = mReaderManager.getConfigManager().getConfig();
            if (config != null) {
                PSConfigGenericReader genericConfig = config.getReader();
                if (genericConfig != null) {
                    PSConfigGenericReaderSettings settings = genericConfig.getSettings();
                    if (settings != null) {
                        //Different from isFitToWidth()
                        if (settings.broadsheet && mChangingCollection && !isFitToWidth) {
                            // Uses the same bookkeeping as setFitToWidth for broadsheet editions
                            // during a collection switch, but raises no mChangingFitToWidth and
                            // sends no UPDATED_FIT_TO_WIDTH.
                            alreadyTrackedOpening = true;
                            if (isFirstLoad()) {
                                wasFitToWidth = true;
                            } else {
                                wasFitToWidth = isFitToWidth;
                            }
                            isFitToWidth = true;
                            if (mCurrentPage != null) {
                                setPostLoadPageJumpNum(mCurrentPage.getPageNum());
                            }
                        }
                    }
                }
            }
            int pageNum = 0;
            if (mContentOptions != null) {
                if (mContentOptions.pageNum > 0) {
                    //Prefer PageNum
                    pageNum = mContentOptions.pageNum;
                } else if (!TextUtils.isEmpty(mContentOptions.pageId) && getPageGroups() != null) {
                    BaseReaderPage readerPage = getPageGroups().getPageById(mContentOptions.pageId);
                    if (readerPage != null) {
                        pageNum = readerPage.getPageNum();
                    }
                }
            }
            if (pageNum == 0) {
                //load pref if proper flags set, otherwise PostLoadPageJump returns -1
                pageNum = getPostLoadPageJumpNum();
            }
            // A stored 0 passes through unchanged, because only -1 maps to page 1.
            setPostLoadPageJumpNum(pageNum != -1 ? pageNum : 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends EDITION_OPENED, then registers on the UI thread, since LiveData.observe must run on
     * the main thread. Observers of this LiveData tied to this fragment are removed first, so
     * repeated calls leave one observer per fragment. The lifecycle owner here is the fragment
     * itself, not its view.
     */
    public void observeCollection(LiveData<T> liveCollection) {
        trackEditionOpened();
        PSThreadManager.getInstance().submitOnUiThread(() -> {
            try {
                if (liveCollection != null) {
                    if (liveCollection.hasObservers()) {
                        liveCollection.removeObservers(PSReader.this);
                    }
                    Observer<T> observer = pageCollection -> {
                        Log.d(TAG, "observeCollection: ");
                        // Each delivered collection is handled on the UI thread, which reads the
                        // same collection, groups and flags.
                        onCollectionObserved(pageCollection);
                    };
                    liveCollection.observe(this, observer);
                } else if (PSUtils.isDebug()) {
                    Log.w(TAG, "liveCollection was null, is content still observed?");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * During a switch, a different incoming collection that already has content moves the current
     * one into mPreviousCollection, except on first load. The same id merges the content, rebuilds
     * the page observers and clears the switch flag; a different id switches to the new collection
     * and reloads. mPageCollection must be set, or getId throws and the delivery is only printed.
     */
    public void onCollectionObserved(T liveCollection) {
        try {
            if (mChangingCollection && !liveCollection.equals(mPageCollection)) {
                //STORE previous edition if not first content load, and it changed
                if (liveCollection.hasContent() && !isFirstLoad()) {
                    mPreviousCollection = mPageCollection;
                }
            }
            if (mPageCollection.getId().equals(liveCollection.getId())) {
                //same parent, possibly newer, content
                updateCollection(liveCollection);
                observePages();
                mChangingCollection = false;
            } else {
                //new EDITION
                setPageCollection(liveCollection);
                loadReader();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs a created view, because getViewLifecycleOwner throws before onCreateView. The groups
     * are rebuilt at once, and the page observers are replaced in a posted task. Each ReaderPage
     * gets a DistinctLiveData keyed by its page type and id, and each update is written into the
     * groups with setPage.
     */
    public void observePages() {
        if (mOnCreateViewCalled) {
            loadPages(getPageGroups(), shouldBeDualPageSpread(), mReaderManager.isRightToLeftMode());
            final LifecycleOwner lifecycleOwner = getViewLifecycleOwner();
            mUIHandler.post(() -> {
                try {
                    if (mObservedPages != null && mPageGroups != null) {
                        List<BaseReaderPage> pages = mPageGroups.getPageList();
                        for (LiveData<? extends BaseReaderPage> page : mObservedPages) {
                            page.removeObservers(lifecycleOwner);
                        }
                        for (final BaseReaderPage page : pages) {
                            if (page instanceof ReaderPage) {
                                final ReaderPage readerPage = (ReaderPage) page;
                                final ContentOptions contentOptions = new ContentOptions();
                                contentOptions.pageType = readerPage.getPageType();
                                contentOptions.pageId = readerPage.getId();
                                LiveData liveData = new DistinctLiveData<ReaderPage>() {
                                    @Override
                                    protected boolean equals(ReaderPage current, ReaderPage previous) {
                                        return current != null ? current.equals(previous) : false;
                                    }

                                    @Override
                                    protected LiveData<ReaderPage> load() {
                                        return mReaderManager.getContentManager().getLivePage(mPageCollection.getId(), contentOptions);
                                    }
                                }.asLiveData();
                                mObservedPages.add(liveData);
                                liveData.observe(lifecycleOwner, (Observer<ReaderPage>) updatedPage -> {
                                    if (updatedPage != null && mPageGroups != null && mPageGroups.size() > 0) {
                                        // A non-negative index from setPage that equals the shown
                                        // index triggers a refresh without a broadcast. Other
                                        // updates only change the stored groups.
                                        int index = mPageGroups.setPage(updatedPage);
                                        if (index > -1) {
                                            if (mCurrentPageIndex == index) {
                                                onPageChanged(index, false);
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
    }

    /**
     * Binds the groups to the pager. It creates the adapter if needed, sets it only when
     * shouldResetAdapter says so, and pushes state and a copy of the groups. It then picks the
     * pager index and, when notifyLoaded is set, broadcasts EDITION_LOADED built from the
     * page-change action plus FIT_TO_WIDTH. A missing view, pager or groups reports CANT_RECOVER
     * instead.
     */
    @Override
    public void loadContent(boolean notifyLoaded) {
        try {
            if (usable() && mViewPager != null && mPageGroups != null) {
                if (mPagesAdapter == null) {
                    loadAdapter();
                }
                if (shouldResetAdapter()) {
                    mViewPager.setAdapter(mPagesAdapter);
                }
                updateAdapter();
                int pagerIndex = mCurrentPageIndex;
                // Example: after a rotation mChangingOrientation is true, so doPostLoadPageJump
                // moves to the page saved by updateDoublePaged. A -1 result keeps the previous
                // index.
                if (mIsFirstLoad || mChangingOrientation || mChangingFitToWidth) {
                    int jumpIndex = doPostLoadPageJump();
                    if (jumpIndex != -1) {
                        pagerIndex = jumpIndex;
                    }
                } else if (pagerIndex > -1) {
                    //We just need to refresh contents
                    PageGroup pageGroup = mPageGroups.get(pagerIndex);
                    BaseReaderPage readerPage = pageGroup.getLeft();
                    if (readerPage != null) {
                        updateCurrentPage(readerPage, pagerIndex, pageGroup);
                    }
                }
                // The loaded event needs a valid index and at least one group; pagerIndex stays -1
                // when no page was selected and no jump ran.
                if (notifyLoaded && pagerIndex > -1 && mPageGroups != null && mPageGroups.size() > 0) {
                    PageGroup pageGroup = mPageGroups.get(pagerIndex);
                    BaseReaderPage currentReaderPage = pageGroup.getPage();
                    if (currentReaderPage != null) {
                        Action loadedAction = createPageChangeAction(pagerIndex, currentReaderPage);
                        if (loadedAction != null) {
                            loadedAction.setName(Action.ActionName.EDITION_LOADED);
                            loadedAction.addParam(Action.ActionParam.FIT_TO_WIDTH, isFitToWidth);
                            mReaderManager.getActionManager().notify(loadedAction);
                        }
                    }
                }
                if (this.getVisibility() != View.VISIBLE) {
                    //Prepare for transition
                    this.setVisibility(View.VISIBLE);
                }
                if (mIsFirstLoad) {
                    mIsFirstLoad = false;
                }
                // The change flags are cleared only on this success path. An early failure leaves
                // them set for the next load.
                mChangingOrientation = false;
                mChangingFitToWidth = false;
            } else {
                if (mLoadListener != null) {
                    mLoadListener.failed(new ContentException(ContentException.Reason.CANT_RECOVER, TAG));
                }
            }
        } catch (Exception e) {
            readerLoadFailure(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    @Override
    public void loadPages(List<BaseReaderPage> pages, boolean dualPageSpread) {
        try {
            loadPages(pages, shouldBeDualPageSpread(), mReaderManager.isRightToLeftMode());
        }catch (Exception e){
            readerLoadFailure(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    protected void loadPages(List<BaseReaderPage> pages, boolean dualPageSpread, boolean isReversed) {
        try {
            loadPages(new PageGroups(pages), dualPageSpread, isReversed);
        }catch (Exception e){
            readerLoadFailure(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    /**
     * When groups already exist, they are updated in place with the new page list, so the same
     * PageGroups object stays in use. The first call adopts the given groups, sets their spread
     * mode and reverses them to match right-to-left mode. The groups are then written back to the
     * collection, the stale flag is cleared, and loadContent is posted rather than run directly.
     */
    protected void loadPages(PageGroups pageGroups, boolean dualPageSpread, boolean isReversed) {
        try {
            if(mPageGroups != null){
                //Doesn't replace page group's inside, it just replaces inner pages (or references values)
                mPageGroups.update(pageGroups.getPageList(), dualPageSpread, false);
            }else {
                mPageGroups = pageGroups;
                mPageGroups.setDualPageMode(dualPageSpread);
                // Reverses only when the requested direction differs from the groups' current one,
                // so repeated calls do not flip the order back and forth.
                if (isReversed != mPageGroups.isReversed()) {
                    mPageGroups.reversePages();
                }
            }
            if (mPageGroups != null) {
                mPageCollection.setPageGroups(mPageGroups);
            }
            mPageGroupsNeedUpdate = false;
            mUIHandler.post(mLoadContentRunnable);//execute loadContent() later
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Pushes the edition, spread and effective fit-to-width to the adapter and hands it a copy of
     * the groups. Later in-place updates to mPageGroups therefore do not change what the adapter
     * holds until the next call. The collection must be a ReaderEdition; otherwise the cast fails
     * and is reported.
     */
    public void updateAdapter() {
        try {
            if (mPagesAdapter != null) {
                // Measured before setFitToWidth overwrites the adapter's value, so this compares
                // against the adapter's previous mode.
                boolean fitToWidthChanged = mPagesAdapter.getFitToWidth() != isFitToWidth;
                mPagesAdapter.setEdition((ReaderEdition) mPageCollection);
                mPagesAdapter.setDualPageSpread(isDualPageSpread());
                mPagesAdapter.setFitToWidth(isFitToWidth());
                //pass a copy
                mPagesAdapter.updateContents(
                        fitToWidthChanged,
                        new PageGroups(mPageGroups)
                );
            }
        } catch (Exception e) {
            readerLoadFailure(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    /**
     * Makes the group at pagerIndex current and, with notifyChange, broadcasts PAGE_CHANGED. Pager
     * swipes pass true and internal refreshes pass false. mPreviousPageIndex is then set to
     * pagerIndex, even for -1 or empty groups.
     */
    public void onPageChanged(int pagerIndex, boolean notifyChange) {
        try {
            if (pagerIndex > -1 && mPageGroups != null && mPageGroups.size() > 0) {
                PageGroup pageGroup = mPageGroups.get(pagerIndex);
                BaseReaderPage readerPage = pageGroup.getPage();
                if (readerPage != null) {
                    updateCurrentPage(readerPage, pagerIndex, pageGroup);
                    if (notifyChange) {
                        Action action = createPageChangeAction(pagerIndex, readerPage);
                        if (action != null) {
                            mReaderManager.getActionManager().notify(action);
                        }
                    }
                }
            }
            mPreviousPageIndex = pagerIndex;
        } catch (Exception e) {
            readerLoadFailure(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    /**
     * Builds a PAGE_CHANGED action describing the given page, or null on failure.
     */
    protected Action createPageChangeAction(int pagerIndex, BaseReaderPage currentReaderPage) {
        Action action = null;
        try {
            String pageNumLabel = getPageNumberLabel(pagerIndex);
            action = new Action(Action.ActionName.PAGE_CHANGED, TAG);
            action.addParam(Action.ActionParam.PAGE_NUM_LABEL, pageNumLabel);
            action.addParam(Action.ActionParam.PAGE_NUM, currentReaderPage.getPageNum());
            action.addParam(Action.ActionParam.PAGE_GUID, currentReaderPage.getPageId());
            boolean isBookMarked = currentReaderPage.isBookmarked();
            action.addParam(Action.ActionParam.IS_BOOKMARKED, isBookMarked);
            // Bookmarked and downloaded pages get ACTIVE and other pages DEFAULT. The first and
            // last pages get INACTIVE for their respective buttons.
            ITEM_STATE bookmarkedState = ITEM_STATE.DEFAULT;
            if (isBookMarked) {
                bookmarkedState = ITEM_STATE.ACTIVE;
            }
            boolean isPageSaved = currentReaderPage.isDownloaded();
            action.addParam(Action.ActionParam.IS_DOWNLOADED, isPageSaved);
            ITEM_STATE downloadState = ITEM_STATE.DEFAULT;
            if (isPageSaved) {
                downloadState = ITEM_STATE.ACTIVE;
            }
            ITEM_STATE firstState = ITEM_STATE.DEFAULT;
            boolean isFirstPage = mPageGroups.isFirstPage(currentReaderPage);
            if (isFirstPage) {
                firstState = ITEM_STATE.INACTIVE;
            }
            action.addParam(Action.ActionParam.IS_FIRSTPAGE, isFirstPage);
            ITEM_STATE lastState = ITEM_STATE.DEFAULT;
            boolean isFinalPage = mPageGroups.isLastPage(currentReaderPage);
            if (isFinalPage) {
                lastState = ITEM_STATE.INACTIVE;
            }
            action.addParam(Action.ActionParam.IS_LASTPAGE, isFinalPage);
            action.addParam(Action.ActionParam.IS_BOOKMARKED_STATE, bookmarkedState);
            action.addParam(Action.ActionParam.IS_DOWNLOADED_STATE, downloadState);
            // The first and last button states are sent only when reader settings exist and
            // showPrevNextBtns is false. The IS_FIRSTPAGE and IS_LASTPAGE booleans are added above
            // in every case.
            if (mReaderManager.getConfigManager().getReaderSettings() != null
                    && !mReaderManager.getConfigManager().getReaderSettings().showPrevNextBtns) {
                action.addParam(Action.ActionParam.IS_FIRSTPAGE_STATE, firstState);
                action.addParam(Action.ActionParam.IS_LASTPAGE_STATE, lastState);
            }
            addDefaultParams(action);
        }catch (Exception e){
            e.printStackTrace();
            action = null;
        }
        return action;
    }

    /**
     * Returns true when the pager has no adapter, holds another adapter, or now shows a collection
     * whose id differs from mPreviousCollection. With no previous collection, or no content, the
     * adapter is left as it is. mViewPager must be non-null; loadContent checks this before
     * calling.
     */
    public boolean shouldResetAdapter() {
        try {
            if (mViewPager.getAdapter() == null) {
                return true;
            } else if (!mViewPager.getAdapter().equals(mPagesAdapter)) {
                return true;
            } else if (hasContent()) {
                if (mPreviousCollection == null) {
                    return false;
                }
                return !mPageCollection.getId().equals(mPreviousCollection.getId());
            }
        } catch (Exception e) {
            readerLoadFailure(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
        return false;
    }

    protected void handleOverlayClicked(MediaObject mediaObj) {
        try {
            mReaderManager.getMediaLoader().loadMediaObject(mediaObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void loadAdapter() {
        // The adapter is created on the child fragment manager, so page fragments belong to this
        // reader. The checker reports the current edition guid, or an empty string when no
        // collection is loaded.
        mPagesAdapter = new PSPagesAdapter(getChildFragmentManager());
        mPagesAdapter.setUniqueIdChecker(new PageFragment.Listener_UniqueIdChecker() {
            @Override
            public String getCurrentUniqueId() {
                String editionGuid = "";
                try {
                    if (PSReader.this.mPageCollection != null) {
                        editionGuid = PSReader.this.mPageCollection.getEditionGuid();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return editionGuid;
            }
        });
    }

    @Override
    public void setupArguments(Bundle bundle) {
        try {
            if (bundle != null) {
                // The page type defaults to normal when the argument is missing; a null bundle
                // leaves it unchanged.
                mPageType = bundle.getString("arg_page_type", "normal");
            }
            // The configured background colour is read only when no colour was set. A string that
            // cannot be parsed leaves mBgColor at 0.
            if (mBgColor == 0) {
                String value = mReaderManager.getConfigManager().getReaderBackgroundColor();
                setBackgroundColorValue(value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setupComponents() {
        try {
            // Starts with an empty observer list, which makes the first loadReader load the
            // collection. It then registers for actions and takes the shared load listener.
            mObservedPages = new ArrayList<>();
            mReaderManager.getActionManager().addObserver(this);
            mLoadListener = ReaderManager.sReaderLoadListener;
            mCurrentOrientation = getResources().getConfiguration().orientation;
        } catch (Exception e) {
            readerLoadFailure(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    @Override
    public void setupViews(View view) {
        if (view != null) {
            try {
                if (mOnPageChangeListener == null) {
                    mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                        }

                        @Override
                        public void onPageSelected(int position) {
                            // User swipes, and setCurrentItem calls that change the item, both
                            // arrive here with notifyChange true, so listeners get PAGE_CHANGED.
                            onPageChanged(position, true);
                        }

                        @Override
                        public void onPageScrollStateChanged(int state) {
                        }
                    };
                }
                mViewPager = view.findViewById(R.id.readerPager);
                // Clears all listeners first, so repeated setupViews calls leave exactly one
                // page-change listener on the pager.
                mViewPager.clearOnPageChangeListeners();
                mViewPager.addOnPageChangeListener(mOnPageChangeListener);
                setBackgroundColor(mBgColor);
            } catch (Exception e) {
                readerLoadFailure(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
            }
        }
    }

    @Override
    public int getLayout() {
        return R.layout.ps_reader_fragment;
    }

    @Override
    public PageGroups getPageGroups() {
        //fall back to the collection's PageGroups when none are loaded
        if (mPageGroups == null) {
            if (mPageCollection != null) {
                return mPageCollection.getPageGroups();
            }
        }
        return mPageGroups;
    }

    public String getPageNumberLabel() {
        return getPageNumberLabel(mCurrentPageIndex);
    }

    /**
     * Replaces {PAGENUM} in the format string with the page number text and {TOTALNUM} with
     * getPageCount. Example: for a dual group of pages 4 and 5 in a 24-page collection, 4 & 5 and
     * 24 go into those places. Returns an empty string when the fragment is not usable or on
     * failure.
     */
    public String getPageNumberLabel(int pageIndex) {
        try {
            if (usable()) {
                String pNumString = getPageNumberString(pageIndex);
                String label = getResources().getString(R.string.reader_format_pagenumberlabel);
                label = label.replace("{PAGENUM}", pNumString);
                label = label.replace("{TOTALNUM}", Integer.toString(getPageCount()));
                return label;
            }
        } catch (Exception e) {
            readerLoadFailure(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
        return "";
    }

    /**
     * Returns null when the fragment is not usable and an empty string when no groups are loaded.
     * Otherwise it returns the number of the group's getPage, with " & " and the right page's
     * number appended for a dual group.
     */
    public String getPageNumberString(int pageIndex) {
        String pNumString = null;
        try {
            if (usable()) {
                pNumString = "";
                if (mPageGroups != null) {
                    PageGroup pageGroup = mPageGroups.get(pageIndex);
                    BaseReaderPage readerPage = pageGroup.getPage();
                    if (readerPage != null) {
                        pNumString = Integer.toString(readerPage.getPageNum());
                    }
                    if (pageGroup.isDualPage()) {
                        //Constructing Label
                        BaseReaderPage right = pageGroup.getRight();
                        pNumString = pNumString + " & " + right.getPageNum();
                    }
                }
            }
        } catch (Exception e) {
            readerLoadFailure(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
        return pNumString;
    }

    /**
     * A -1 in memory means nothing is pending this session, so the value stored under the edition
     * key is used, defaulting to -1. A loaded collection is required, because the key uses its
     * edition guid.
     */
    public int getPostLoadPageJumpNum() {
        return mPostLoadPageJumpNum == -1 ? ReaderPreferences.getInternalPrefs().getInt(getPostLoadPageJumpNumKey(), -1) : mPostLoadPageJumpNum;
    }

    public void setPostLoadPageJumpNum(int pageNum) {
        // Negative values are ignored, so -1 cannot be stored this way; clearPostLoadPageJumpNum
        // clears both copies.
        if (pageNum >= 0) {
            mPostLoadPageJumpNum = pageNum;
            ReaderPreferences.addInternalPref(getPostLoadPageJumpNumKey(), mPostLoadPageJumpNum);
        }
    }

    public void clearPostLoadPageJumpNum() {
        mPostLoadPageJumpNum = -1;
        ReaderPreferences.removeInternalPref(getPostLoadPageJumpNumKey());
    }

    protected String getPostLoadPageJumpNumKey() {
        // Keyed per edition, so each edition reopens on its own saved page.
        return mPageCollection.getEditionGuid() + "_savedPageRef";
    }

    public int getPreviousPageIndex() {
        return mPreviousPageIndex;
    }

    public BaseReaderPage getReaderPage(int pageIndex) {
        try {
            if (mPageGroups != null) {
                PageGroup pageGroup = mPageGroups.get(pageIndex);
                // In dual-spread mode the slot inside the group comes from the parity of
                // pageIndex: index 3 gives offset 1 and index 4 gives 0. Single-page mode uses 0.
                int pageIndexOffset = shouldBeDualPageSpread() ? pageIndex % 2 : 0;
                return pageGroup.getPage(pageIndexOffset);
            }
        } catch (Exception e) {
            readerLoadFailure(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
        return null;
    }

    public ReaderPager getViewPager() {
        return mViewPager;
    }

    public void goToDirection(int direction) {
        // Moves by a relative step from the current index. goToIndex drops negative results, so
        // going back from index 0 does nothing.
        goToIndex(mCurrentPageIndex + direction);
    }

    public void goToEndPage() {
        if (mViewPager != null) {
            // Targets the adapter's last item; a null adapter throws and is reported.
            goToIndex(getPagesAdapter().getCount() - 1);
        }
    }

    public void goToNextPage() {
        goToDirection(1);
    }

    /**
     * While usable and resumed, the page number is turned into a pager index. Otherwise it is
     * stored as the jump, which onResume applies. Numbers below 1 are ignored, and nothing happens
     * before the pager exists.
     */
    public void goToPage(int pageNum) {
        try {
            if (mViewPager != null && pageNum > 0) {
                if (usableAndResumed()) {
                    goToIndex(mPageGroups.getIndexForPnum(pageNum));
                } else {
                    setPostLoadPageJumpNum(pageNum);
                }
            }
        } catch (Exception e) {
            readerLoadFailure(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    public void goToIndex(int index) {
        try {
            if (mPageGroups != null) {
                // Moves the pager when it can show the index. When the resumed-state or adapter
                // checks fail but the index names a valid group, that group's page number is saved
                // as the jump instead. Example: index 5 with 10 groups while paused stores the
                // page number of group 5.
                if (index > -1 && usableAndResumed() && mViewPager != null && mPagesAdapter != null && mPagesAdapter.getCount() > index) {
                    mViewPager.setCurrentItem(index);
                } else if (index > -1 && index < mPageGroups.size()) {
                    setPostLoadPageJumpNum(mPageGroups.get(index).getPage().getPageNum());
                }
            }
        } catch (Exception e) {
            readerLoadFailure(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    public void goToPrevPage() {
        goToDirection(-1);
    }

    public void goToStartPage() {
        goToIndex(0);
    }

    protected BaseContent findContentByPageId(String pageId) {
        // Returns the first page across the groups with the given id, or null for an empty id or
        // no match. mPageGroups must be loaded.
        if (!TextUtils.isEmpty(pageId)) {
            for (PageGroup pageGroup : mPageGroups) {
                BaseReaderPage matchingPage = pageGroup.getPageById(pageId);
                if (matchingPage != null) {
                    return matchingPage;
                }
            }
        }
        return null;
    }

    protected BaseReaderPage findContentByPnum(int pageNum) {
        try {
            // For pageNum 0 or below with a current page set, returns the current page. Otherwise
            // it scans the groups in order and returns the first match, or null.
            if (pageNum > 0 || mCurrentPage == null) {
                for (PageGroup pageGroup : mPageGroups) {
                    BaseReaderPage matchingPage = pageGroup.getPageByPnum(pageNum);
                    if (matchingPage != null) {
                        return matchingPage;
                    }
                }
            } else {
                return mCurrentPage;
            }
        } catch (Exception e) {
            readerLoadFailure(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
        return null;
    }

    public FragmentManager getPopupFragmentManager() {
        return mPopupFragmentManager;
    }

    public void setPopupFragmentManager(FragmentManager fragmentManager) {
        mPopupFragmentManager = fragmentManager;
    }


    @Override
    public boolean handleAction(Action action) {
        // Dispatches actions from the action manager and returns true for each name it handles. A
        // null action, an unlisted name, or a failure returns false; failures are reported through
        // readerLoadFailure.
        if (action != null) {
            try {
                final ActionName actionName = action.getName();
                HashMap<ActionParam, Object> map = action.getParams();
                // containsParams only tells whether the params map exists; each value is still
                // type-checked before use.
                final boolean containsParams = map != null;
                ITEM_STATE state = ITEM_STATE.DEFAULT;
                if (containsParams) {
                    if (map.get(ActionParam.STATE) instanceof ITEM_STATE) {
                        //Only certain actions have states
                        state = (ITEM_STATE) map.get(ActionParam.STATE);
                    }
                }
                switch (actionName) {
                    case BOOKMARK_ADDED:
                    case BOOKMARK_REMOVED:
                    case PAGE_SAVED:
                    case PAGE_DELETED:
                        mCurrentPageGroup.getPage();
                        return true;
                    case GOTOPAGE:
                        // GOTOPAGE prefers PAGE_NUM and falls back to PAGE_INDEX; GOTOINDEX below
                        // uses the opposite order.
                        if (containsParams) {
                            Object pageNum = map.get(ActionParam.PAGE_NUM);
                            if (pageNum instanceof Integer) {
                                goToPage((Integer) pageNum);
                            } else {
                                pageNum = map.get(ActionParam.PAGE_INDEX);
                                if (pageNum instanceof Integer) {
                                    goToIndex((Integer) pageNum);
                                }
                            }
                        }
                        Log.d(TAG, "Action: " + actionName);
                        return true;
                    case GOTOINDEX:
                        if (containsParams) {
                            Object pageIndex = map.get(ActionParam.PAGE_INDEX);
                            if (pageIndex instanceof Integer) {
                                goToIndex((Integer) pageIndex);
                            } else {
                                pageIndex = map.get(ActionParam.PAGE_NUM);
                                if (pageIndex instanceof Integer) {
                                    goToPage((Integer) pageIndex);
                                }
                            }
                        }
                        Log.d(TAG, "Action: " + actionName);
                        return true;
                    case NOT_SUPPORTED:
                        mReaderManager.getActionManager().handleNotSupported(getContext(), action);
                        return true;
                    case PRINT_PAGE:
                        // Prints through the page fragment that the adapter holds for the pager's
                        // current item. Nothing happens if that fragment is not a PageFragment.
                        Fragment pageFragment = mPagesAdapter.getExistingFragment(mViewPager.getCurrentItem());
                        if (pageFragment instanceof PageFragment) {
                            ((PageFragment) pageFragment).printPage();
                        }
                        Log.d(TAG, "Action: " + actionName);
                        return true;
                    case DOWNLOAD_PAGE:
                    case DELETE_PAGE:
                    case ADD_BOOKMARK:
                    case REMOVE_BOOKMARK:
                        //Check for Dual Page Spread...
                        bookmarkSavePageAction(action);
                        return true;
                    case OPEN_FIRST_PAGE:
                        goToStartPage();
                        Log.d(TAG, "Action: " + actionName);
                        return true;
                    case OPEN_PREVIOUS_PAGE:
                        goToPrevPage();
                        Log.d(TAG, "Action: " + actionName);
                        return true;
                    case OPEN_NEXT_PAGE:
                        goToNextPage();
                        Log.d(TAG, "Action: " + actionName);
                        return true;
                    case OPEN_FINAL_PAGE:
                        goToEndPage();
                        Log.d(TAG, "Action: " + actionName);
                        return true;
                    case SHARE_PAGE:
                        sharePageAction(action);
                        return true;
                    case SHARE_EDITION:
                        if (usable()) {
                            // The share link is built for page 1 of the collection.
                            Uri uri = mReaderManager.getEndpointManager().getShareLink(getPageCollection().getId(), 1);
                            mReaderManager.getSharingManager().share(getActivity(), "", "", uri.toString());
                        }
                        Log.d(TAG, "Action: " + actionName);
                        return true;
                    case OPEN_EMAIL:
                        if (containsParams) {
                            Object emailObj = map.get(ActionParam.EMAIL);
                            if (emailObj instanceof String) {
                                String email = (String) emailObj;
                                if (!TextUtils.isEmpty(email)) {
                                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                                    intent.setData(Uri.parse("mailto:")); // only email apps should handle this
                                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
                                    startActivity(intent);
                                }
                            }
                        }
                        return true;
                    case OPEN_URI:
                        if (containsParams) {
                            Object urlObj = map.get(ActionParam.URI);
                            if (urlObj instanceof String) {
                                String url = (String) urlObj;
                                if (!TextUtils.isEmpty(url)) {
                                    Intent urlIntent = new Intent(Intent.ACTION_VIEW);
                                    // A MIME_TYPE string, when present, is set together with the
                                    // URI, so the intent is resolved by type as well.
                                    Object mimeTypeObj = map.get(ActionParam.MIME_TYPE);
                                    if (mimeTypeObj instanceof String) {
                                        urlIntent.setDataAndType(Uri.parse(url), (String) mimeTypeObj);
                                    } else {
                                        urlIntent.setData(Uri.parse(url));
                                    }
                                    startActivity(urlIntent);
                                }
                            }
                        }
                        return true;
                    case OPEN_POPUP:
                        if (containsParams) {
                            Object popupIdObj = map.get(ActionParam.POPUP_ID);
                            if (popupIdObj instanceof String) {
                                String popupId = (String) popupIdObj;
                                PageGroups popups = getPopups();
                                // With no id or no popups, a toast appears if a download for the
                                // options' additionalUrl is still active; otherwise the load
                                // listener reports INVALID_ARTICLES. mContentOptions must be set
                                // on this path.
                                if (TextUtils.isEmpty(popupId) || !(popups != null && popups.size() > 0)) {
                                    final String keyForEdition = mContentOptions.additionalUrl;
                                    if (mReaderManager.getDownloadsManager().getActiveRequest(keyForEdition) != null) {
                                        displayToast(getString(R.string.reader_popups_downloading));
                                    } else if (mLoadListener != null) {
                                        mLoadListener.failed(new ContentException(ContentException.Reason.INVALID_ARTICLES, getString(R.string.reader_popups_unavailable), TAG));
                                    }
                                } else {
                                    BaseReaderPage popupPage = popups.getPageById(popupId);
                                    if (popupPage != null) {
                                        openPopupsList(popupPage);
                                    } else if (mLoadListener != null) {
                                        mLoadListener.failed(new ContentException(ContentException.Reason.INVALID_ARTICLES, getString(R.string.reader_popups_unavailable), TAG));
                                    }
                                }
                            }
                        }
                        return true;
                    case OPEN_MEDIA_OBJ:
                        if (containsParams) {
                            Object mediaObj = map.get(ActionParam.MEDIA_OBJECT);
                            if (mediaObj instanceof MediaObject) {
                                // Overlay taps arrive here and open through the media loader.
                                MediaObject mediaObject = (MediaObject) mediaObj;
                                Log.w(TAG, "Handling MediaObject: " + mediaObject.getMediaType());
                                handleOverlayClicked(mediaObject);
                            }
                        }
                        return true;
                    case TOGGLE_FIT_TO_WIDTH:
                        // Without a FIT_TO_WIDTH Boolean the raw mode is flipped; with one, that
                        // value is used. setFitToWidth only records the change, so loadReader
                        // follows to rebuild the groups.
                        boolean setFitToWidth = !isFitToWidth;
                        if (containsParams) {
                            Object isFitToWidthObj = map.get(ActionParam.FIT_TO_WIDTH);
                            if (isFitToWidthObj instanceof Boolean) {
                                setFitToWidth = (boolean) isFitToWidthObj;
                            }
                        }
                        setFitToWidth(setFitToWidth, true);
                        loadReader();//Handle contents loading under new premise
                        Log.d(TAG, "Action: " + actionName);
                        return true;
                }
            } catch (Exception e) {
                readerLoadFailure(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
            }
        }
        return false;
    }

    @Override
    public void addParams(Action action) {
        // Adds the current page number to page-related actions before they are sent. A missing
        // current page throws, and the action keeps its old params.
        if (action != null) {
            try {
                HashMap<ActionParam, Object> map = action.getParams();
                if (map == null) {
                    map = new HashMap<ActionParam, Object>();
                }
                // page-related actions
                switch (action.getName()) {
                    case ADD_BOOKMARK:
                    case REMOVE_BOOKMARK:
                    case DOWNLOAD_PAGE:
                    case DELETE_PAGE:
                    case PRINT_PAGE:
                    case SHARE_PAGE:
                    case OPEN_NEXT_PAGE:
                    case OPEN_PREVIOUS_PAGE:
                        map.put(ActionParam.PAGE_NUM, getCurrentPage().getPageNum());
                        break;
                }
                action.setParams(map);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Set Action methods to this page object
     */
    public void addDefaultParams(Action action) {
        try {
            // Adds the edition guid, name and publication id when a collection is loaded;
            // otherwise the action is left unchanged.
            if( mPageCollection != null ) {
                action.addParam(Action.ActionParam.EDITION_GUID, mPageCollection.getEditionGuid());
                action.addParam(Action.ActionParam.EDITION_NAME, mPageCollection.getName());
                action.addParam(Action.ActionParam.PUBLICATION_GUID, mPageCollection.getPublicationId());
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    protected void trackEditionOpened() {
        try {
            // Sends EDITION_OPENED unless a mode change set alreadyTrackedOpening, then clears
            // that flag, so only one opening is skipped.
            if (mPageCollection != null && !alreadyTrackedOpening) {
                Action action = new Action(Action.ActionName.EDITION_OPENED, TAG);
                addDefaultParams(action);
                mReaderManager.getActionManager().notify(action);
            }
            alreadyTrackedOpening = false;
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    protected void trackEditionClosed(){
        try {
            // Sends EDITION_CLOSED for the current collection, so callers run it before the
            // collection is cleared.
            if (mPageCollection != null){
                Action action = new Action(Action.ActionName.EDITION_CLOSED, TAG);
                addDefaultParams(action);
                mReaderManager.getActionManager().notify(action);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }
    
    @Override
    public void enablePageSwipe(boolean enablePageSwipe) {
        try {
            if (mViewPager != null) {
                mViewPager.enablePageSwipe(enablePageSwipe);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Chooses the dialog message by action, then fetches the edition that owns the current group
     * and toggles the chosen page. A dual group asks the user for left or right; a single group
     * uses the group's page. finalIsBookmark is true only for ADD_BOOKMARK and REMOVE_BOOKMARK, so
     * DOWNLOAD_PAGE and DELETE_PAGE pass false. The side callbacks check mCurrentPageGroup again,
     * because it can be cleared before the user answers.
     */
    protected void bookmarkSavePageAction(Action action) {
        try {
            final ActionName actionName = action.getName();
            final boolean isAddBookmark = actionName.equals(ActionName.ADD_BOOKMARK);
            final boolean isRemoveBookmark = actionName.equals(ActionName.REMOVE_BOOKMARK);
            // DELETE_PAGE keeps this default message.
            String message = getString(R.string.reader_dialog_selectPage_message_page_deleted);
            boolean isBookmark = false;
            if (isAddBookmark) {
                message = getString(R.string.reader_dialog_selectPage_message_bookmark);
                isBookmark = true;
            } else if (isRemoveBookmark) {
                message = getString(R.string.reader_dialog_selectPage_message_bookmark_remove);
                isBookmark = true;
            } else if (actionName.equals(ActionName.DOWNLOAD_PAGE)) {
                message = getString(R.string.reader_dialog_selectPage_message_page_downloaded);
            }
            final boolean finalIsBookmark = isBookmark;
            final String finalMessage = message;
            mReaderManager.getContentManager().getEdition(mCurrentPageGroup.getParentId(), (String) null, new IContentManager.IContentListener<PageCollection>() {
                @Override
                public void deliverContent(final PageCollection edition) {
                    if ( mCurrentPageGroup.isDualPage() ) {
                        PageSelectedListener listener = new PageSelectedListener() {
                            @Override
                            public void leftPageSelected() {
                                if (mCurrentPageGroup != null) {
                                    mReaderManager.getBookmarkManager().toggleBookmark((ReaderPage) mCurrentPageGroup.getLeft(), edition, finalIsBookmark);
                                }
                            }

                            @Override
                            public void rightPageSelected() {
                                if (mCurrentPageGroup != null) {
                                    mReaderManager.getBookmarkManager().toggleBookmark((ReaderPage) mCurrentPageGroup.getRight(), edition, finalIsBookmark);
                                }
                            }
                        };
                        PSUtils.showSelectPageDialog(getActivity(), finalMessage, getString(R.string.left), getString(R.string.right), listener, (ViewGroup) getView());
                    } else {
                        mReaderManager.getBookmarkManager().toggleBookmark(mCurrentPageGroup.getPage(), edition, finalIsBookmark);
                    }
                }

                @Override
                public void failed(ContentException e) {
                    e.printStackTrace();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void sharePageAction(Action action) {
        try {
            final ActionName actionName = action.getName();
            // A dual group asks which side to share; a single group shares the current page. A
            // missing current group throws, and the error is printed.
            if ( mCurrentPageGroup.isDualPage() ) {
                PageSelectedListener listener = new PageSelectedListener() {
                    @Override
                    public void leftPageSelected() {
                        if (mCurrentPageGroup != null) {
                            doSharePage(mCurrentPageGroup.getLeft());
                        }
                    }

                    @Override
                    public void rightPageSelected() {
                        if (mCurrentPageGroup != null) {
                            doSharePage(mCurrentPageGroup.getRight());
                        }
                    }
                };
                PSUtils.showSelectPageDialog(getActivity(), getString(R.string.reader_dialog_selectPage_message_share), getString(R.string.left), getString(R.string.right), listener, (ViewGroup) getView());
            } else if (mCurrentPage != null) {
                doSharePage(mCurrentPage);
            }
            Log.d(TAG, "Action: " + actionName);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void doSharePage(BaseReaderPage page) {
        try {
            if (usable()) {
                // Shares through the page fragment for the pager's current item.
                Fragment f = mPagesAdapter.getExistingFragment(mViewPager.getCurrentItem());
                if (f instanceof PageFragment) {
                    ((PageFragment) f).sharePage();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public PSConfigGenericReader getConfig() {
        return mReaderManager.getConfigManager().getReader();
    }

    public PSConfigFloatingMenu getConfigFloatingMenu() { return mReaderManager.getConfigManager().getReaderFloatingMenu(); }

    @Override
    public BaseFragment getBaseFragment() {
        return this;
    }

    /**
     * Reports a failure to the load listener, or prints it when no listener is set; a null
     * exception becomes an UNKNOWN one. If the listener itself throws, the original exception and
     * an UNKNOWN wrapping the new error are both passed to it.
     */
    public void readerLoadFailure(ContentException contentException) {
        try {
            ContentException failure = contentException;
            if (failure == null) {
                failure = new ContentException(ContentException.Reason.UNKNOWN, TAG);
            }
            if (mLoadListener != null) {
                mLoadListener.failed(failure);
            } else {
                failure.printStackTrace();
            }
        } catch (Exception e) {
            if (mLoadListener != null) {
                mLoadListener.failed(contentException);
                mLoadListener.failed(new ContentException(ContentException.Reason.UNKNOWN, TAG, e));
            } else {
                if (contentException != null) {
                    contentException.printStackTrace();
                }
                e.printStackTrace();
            }
        }
    }

    public void readerLoadFailure() {
        readerLoadFailure(null);
    }

    public void setVisibility(int visibility){
        View view = getView();
        if( view != null ){
            view.setVisibility(visibility);
        }
    }

    public int getVisibility(){
        View view = getView();
        if( view != null ){
           return view.getVisibility();
        }
        // Returns GONE when there is no view, so loadContent treats a missing view as hidden and
        // calls setVisibility, which then does nothing.
        return View.GONE;
    }

    /**
     * Returns early when the window's FLAG_SECURE already matches the request. When the flag is
     * added and the decor view is attached, the decor view is removed and added again with the
     * updated attributes, so the running window picks it up. getActivity must be non-null here.
     */
    public void applyFlagSecure(boolean secure) {
        Window window = getActivity().getWindow();
        WindowManager wm = getActivity().getWindowManager();
        boolean refreshNeeded = false;

        int windowFlags = window.getAttributes().flags;
        if (secure && (windowFlags & WindowManager.LayoutParams.FLAG_SECURE) != 0) {
            return;
        } else if (!secure && (windowFlags & WindowManager.LayoutParams.FLAG_SECURE) == 0) {
            return;
        }

        if (secure) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            refreshNeeded = true;
        }

        // re-attach the decor view so the new flag takes effect
        if (refreshNeeded && ViewCompat.isAttachedToWindow(window.getDecorView())) {
            wm.removeViewImmediate(window.getDecorView());
            wm.addView(window.getDecorView(), window.getAttributes());
        }
    }

    @Override
    public void setBackgroundColorValue(String colorValue) {
        try {
            // Color.parseColor throws on an invalid string; the error is printed and mBgColor
            // stays unchanged.
            setBackgroundColorValue(Color.parseColor(colorValue));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void setBackgroundColorValue(int value) {
        // Only stores the value; setupViews applies it to the pager through setBackgroundColor.
        mBgColor = value;
    }

    public void setBackgroundColor(int value) {
        try {
            if (mViewPager != null) {
                mViewPager.setBackgroundColor(value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getPageType() {
        return mPageType;
    }

    public void setPageType(String pageType) {
        this.mPageType = pageType;
    }

    @Override
    public ContentOptions getContentOptions() {
        return mContentOptions;
    }

    public void setContentOptions(@NonNull ContentOptions options) {
        mContentOptions = options;
    }

    protected boolean checkForceDPS(int orientation) {
        // The default never forces a spread. Overrides can force one per orientation, and
        // updateDoublePaged applies that before the normal landscape rule.
        return false;
    }
}
