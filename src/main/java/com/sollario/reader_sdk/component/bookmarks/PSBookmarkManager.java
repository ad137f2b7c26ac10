/*
 * Keeps two flags on each page, bookmarked and saved (downloaded), and isBookmark picks which one
 * a call changes. A change is stored by asking the content manager to move the page's files. The
 * target is the path manager's updated path, or the page's own content dir when the other flag or
 * a downloaded collection still needs the files. The flag is set before the move and reverted in
 * the failure callback. On success a toast is shown and a BOOKMARK_* or PAGE_* action goes out
 * through the reader manager's action manager. Queries read the content manager's page database,
 * and getAllBookmarks chains two lookups and merges them. Opening a page either loads the reader
 * at a page number, dispatches an OPEN_POPUP action, or returns an edition id to the calling
 * activity.
 */
package com.sollario.reader_sdk.component.bookmarks;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LiveData;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.content.IPathManager;
import com.sollario.reader_sdk.component.listener.ReaderLoadListener;
import com.sollario.reader_sdk.component.object.config.PSConfigItemState;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.component.object.content.PageCollection;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.object.content.ReaderPage;
import com.sollario.reader_sdk.util.PSUtils;

import java.util.ArrayList;
import java.util.List;

public class PSBookmarkManager implements IBookmarkManager {
    private static final String TAG = "PS_"+PSBookmarkManager.class.getSimpleName();

    private IContentManager mContentManager;
    private IPathManager mPathManager;
    private Application mApplication;
    private ReaderManager mReaderManager;

    public PSBookmarkManager(IContentManager contentManager, IPathManager pathManager) {
        try {
            // The singleton supplies the application context used for strings and toasts, and the
            // action manager that receives the success actions.
            mReaderManager = ReaderManager.getInstance();
            mApplication = mReaderManager.getApplicationContext();
            mContentManager = contentManager;
            mPathManager = pathManager;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void toggleBookmark(IContent content, PageCollection pageCollection, boolean isBookmark) {
        if (content != null) {
            if ((content.isBookmarked() && isBookmark) || (content.isDownloaded() && !isBookmark)) {
                removeBookmark(content, pageCollection, isBookmark);
            } else {
                addBookmark(content, pageCollection, isBookmark);
            }
        }
    }

    @Override
    public void addBookmark(IContent content, PageCollection pageCollection, boolean isBookmark) {
        // With an empty path, or content that is not a BaseReaderPage, nothing happens at all: no
        // move, no flag change, no callback.
        String path = mPathManager.getUpdatedPathForContent(content);

        if (!TextUtils.isEmpty(path) && content instanceof BaseReaderPage) {
            final BaseReaderPage contentToMove = (BaseReaderPage)content;
            IContentManager.IContentListener<IContent> listener = new IContentManager.IContentListener<IContent>() {
                @Override
                public void deliverContent(IContent content) {
                    Action.ActionName actionName;
                    String msg;

                    if (isBookmark) {
                        actionName = Action.ActionName.BOOKMARK_ADDED;
                        msg = mApplication.getString(R.string.bookmarksManager_addedBookmark);
                    } else {
                        actionName = Action.ActionName.PAGE_SAVED;
                        msg = mApplication.getString(R.string.bookmarksManager_savePage);
                    }

                    PSUtils.displayToast(mApplication, msg);
                    Action action = new Action(actionName, TAG);
                    // The success action carries the ACTIVE state plus the edition and page ids,
                    // so listeners can tell which page changed.
                    action.addParam(Action.ActionParam.STATE, PSConfigItemState.ITEM_STATE.ACTIVE);
                    action.addParam(Action.ActionParam.EDITION_GUID, contentToMove.getEditionGuid());
                    action.addParam(Action.ActionParam.PAGE_GUID, contentToMove.getId());
                    mReaderManager.getActionManager().notify(action);
                }

                @Override
                public void failed(ContentException ex) {
                    String msg;

                    if (isBookmark) {
                        // Undoes the flag that was set before moveContent was called.
                        contentToMove.setIsBookmarked(false);
                        msg = mApplication.getString(R.string.bookmarksManager_addBookmarkFailed);
                    } else {
                        contentToMove.setIsDownloaded(false);
                        msg = mApplication.getString(R.string.bookmarksManager_savePageFailed);
                    }

                    PSUtils.displayToast(mApplication, msg);
                    ex.printStackTrace();
                }
            };

            if (isBookmark) {
                // The flag is set before the move, so the path choice below and any reader of the
                // page already see the new state.
                contentToMove.setIsBookmarked(true);

                // If the page is already saved, or its whole collection is downloaded, the target
                // becomes the page's own content dir instead of the updated path. Bookmarking a
                // page of a downloaded edition, for example, targets getContentDir().
                if (contentToMove.isDownloaded() || (pageCollection != null && pageCollection.isDownloaded())) {
                    path = content.getContentDir();
                }
            } else {
                contentToMove.setIsDownloaded(true);

                // Saving works the same way: an existing bookmark or a downloaded collection keeps
                // the page in its own content dir.
                if (contentToMove.isBookmarked() || (pageCollection != null && pageCollection.isDownloaded())) {
                    path = content.getContentDir();
                }
            }

            mContentManager.moveContent(contentToMove, path, listener);
        }
    }

    @Override
    public void removeBookmark(IContent content, PageCollection pageCollection, boolean isBookmark) {
        // Mirrors addBookmark: the flag is cleared before the move, and the failure callback
        // restores it.
        String path = mPathManager.getUpdatedPathForContent(content);

        if (!TextUtils.isEmpty(path) && content instanceof BaseReaderPage) {
            final BaseReaderPage contentToMove = (BaseReaderPage)content;
            IContentManager.IContentListener<IContent> listener = new IContentManager.IContentListener<IContent>() {
                @Override
                public void deliverContent(IContent content) {
                    Action.ActionName actionName;
                    String msg;

                    if (isBookmark) {
                        actionName = Action.ActionName.BOOKMARK_REMOVED;
                        msg = mApplication.getString(R.string.bookmarksManager_removedBookmark);
                    } else {
                        actionName = Action.ActionName.PAGE_DELETED;
                        msg = mApplication.getString(R.string.bookmarksManager_deletePage);
                    }

                    PSUtils.displayToast(mApplication, msg);
                    Action action = new Action(actionName, TAG);
                    // DEFAULT is sent where addBookmark sends ACTIVE, with the same edition and
                    // page ids.
                    action.addParam(Action.ActionParam.STATE, PSConfigItemState.ITEM_STATE.DEFAULT);
                    action.addParam(Action.ActionParam.EDITION_GUID, contentToMove.getEditionGuid());
                    action.addParam(Action.ActionParam.PAGE_GUID, contentToMove.getId());
                    mReaderManager.getActionManager().notify(action);
                }

                @Override
                public void failed(ContentException ex) {
                    String msg;

                    if (isBookmark) {
                        contentToMove.setIsBookmarked(true);
                        msg = mApplication.getString(R.string.bookmarksManager_removeBookmarkFailed);
                    } else {
                        contentToMove.setIsDownloaded(true);
                        msg = mApplication.getString(R.string.bookmarksManager_deletePageFailed);
                    }

                    PSUtils.displayToast(mApplication, msg);
                    ex.printStackTrace();
                }
            };

            if (isBookmark) {
                contentToMove.setIsBookmarked(false);

                // If the other flag is still set, or the collection is downloaded, the files stay
                // at the page's content dir. Otherwise they go to the updated path.
                if (contentToMove.isDownloaded() || (pageCollection != null && pageCollection.isDownloaded())) {
                    path = content.getContentDir();
                }
            } else {
                contentToMove.setIsDownloaded(false);

                if (contentToMove.isBookmarked() || (pageCollection != null && pageCollection.isDownloaded())) {
                    path = content.getContentDir();
                }
            }

            mContentManager.moveContent(contentToMove, path, listener);
        }
    }

    @Override
    public void removeBookmarks(List<IContent> contentList, PageCollection pageCollection, boolean isBookmark) {
        if (contentList != null) {
            for (IContent content : contentList) {
                removeBookmark(content, pageCollection, isBookmark);
            }
        }
    }

    @Override
    public void getAllBookmarks(final IContentManager.IContentListListener<List<? extends BaseReaderPage>> contentListener) {
        try {
            IContentManager.IContentListListener<List<? extends BaseReaderPage>> callback = new IContentManager.IContentListListener<List<? extends BaseReaderPage>>() {
                @Override
                public void deliverContent(List<? extends BaseReaderPage> content) {
                    getOtherBookmarks(content, contentListener);
                }

                @Override
                public void failed(ContentException ex) {
                    getOtherBookmarks(null, contentListener);
                }
            };

            ContentOptions contentOptions = new ContentOptions();
            contentOptions.bookmarked = true;
            contentOptions.pageType = null;

            mContentManager.getPageListFromDb("", contentOptions, callback);
        } catch (Exception ex) {
            ex.printStackTrace();

            if (contentListener != null) {
                contentListener.failed(new ContentException(ContentException.Reason.EXCEPTION, TAG, ex));
            }
        }
    }

    /**
     * Runs the popup query and delivers one list: the popup results appended after pageBookmarks.
     */
    protected void getOtherBookmarks(List<? extends BaseReaderPage> pageBookmarks, final IContentManager.IContentListListener<List<? extends BaseReaderPage>> contentListener) {
        try {
            IContentManager.IContentListListener<List<? extends BaseReaderPage>> callback = new IContentManager.IContentListListener<List<? extends BaseReaderPage>>() {
                @Override
                public void deliverContent(List<? extends BaseReaderPage> content) {
                    try {
                        List<BaseReaderPage> allBookmarks = new ArrayList<>();

                        if (pageBookmarks != null && pageBookmarks.size() > 0) {
                            // A non-empty first list is reused through the cast, and the popups
                            // are added into that same list. For example, 3 pages plus 2 popups
                            // gives the caller one list of 5. An empty first list is replaced by a
                            // fresh one.
                            allBookmarks = (List<BaseReaderPage>) pageBookmarks;
                        }

                        if (content != null && content.size() > 0) {
                            allBookmarks.addAll(content);
                        }

                        if (contentListener != null) {
                            contentListener.deliverContent(allBookmarks);
                        }
                    } catch (Exception iex) {
                        // An exception here is only printed, and the caller's listener is not
                        // called.
                        iex.printStackTrace();
                    }
                }

                @Override
                public void failed(ContentException ex) {
                    try {
                        if (contentListener != null) {
                            // If the popup query fails, a non-null first list is still delivered,
                            // even an empty one. Only when it is null is the failure passed on.
                            if (pageBookmarks != null) {
                                contentListener.deliverContent(pageBookmarks);
                            } else {
                                contentListener.failed(ex);
                            }
                        }
                    } catch (Exception iex) {
                        iex.printStackTrace();
                    }
                }
            };

            ContentOptions contentOptions = new ContentOptions();
            contentOptions.bookmarked = true;
            contentOptions.pageType = "popup";

            mContentManager.getPageListFromDb("", contentOptions, callback);
        } catch (Exception ex) {
            ex.printStackTrace();

            if (contentListener != null) {
                contentListener.failed(new ContentException(ContentException.Reason.EXCEPTION, TAG, ex));
            }
        }
    }

    @Override
    public void getBookmarksForEdition(PageCollection pageCollection, IContentManager.IContentListListener<List<? extends BaseReaderPage>> contentListener) {
        // A null collection passes a null guid on.
        getBookmarksForEditionGuid(pageCollection != null ? pageCollection.getEditionGuid() : null, contentListener);
    }

    @Override
    public void getBookmarksForEditionGuid(String editionGuid, IContentManager.IContentListListener<List<? extends BaseReaderPage>> contentListener) {
        ContentOptions contentOptions = new ContentOptions();
        contentOptions.bookmarked = true;
        contentOptions.pageType = null;

        // The caller's listener is passed straight through, without the popup merge done in
        // getAllBookmarks.
        mContentManager.getPageListFromDb(editionGuid, contentOptions, contentListener);
    }

    @Override
    public LiveData<List<ReaderPage>> getLiveBookmarks() {
        // Delegates with a null collection, which becomes a null edition guid.
        return getLiveBookmarksForEdition(null);
    }

    @Override
    public LiveData<List<ReaderPage>> getLiveBookmarksForEdition(PageCollection pageCollection) {
        return getLiveBookmarksForEditionGuid(pageCollection != null ? pageCollection.getEditionGuid() : null);
    }

    @Override
    public LiveData<List<ReaderPage>> getLiveBookmarksForEditionGuid(String editionGuid) {
        ContentOptions contentOptions = new ContentOptions();
        // pageType is left at its ContentOptions default, unlike the callback queries, which set
        // it explicitly.
        contentOptions.bookmarked = true;

        return mContentManager.getLivePageListFromDb(editionGuid, contentOptions);
    }

    @Override
    public void openBookmarkedPage(AppCompatActivity context, AppCompatActivity readerContext, ReaderPage page, PageCollection collection, ReaderLoadListener readerLoadListener) {
        // Needs both page and collection, and the page type must be non-null, since equals is
        // called on it.
        if (page != null && collection != null) {
            String pageType = page.getPageType();
            ContentOptions options = new ContentOptions();
            options.pageType = pageType;

            // A "normal" page loads the reader at its page number, which requires the collection
            // to be a ReaderEdition, and then finishes the calling activity. Any other type is
            // opened as a popup by its page id.
            if (pageType.equals("normal")) {
                options.pageNum = page.getPageNum();
                mReaderManager.loadReader(context, readerContext, (ReaderEdition) collection, options, readerLoadListener);
                context.finish();
            } else {
                options.pageId = page.getId();
                Action action = new Action(Action.ActionName.OPEN_POPUP, TAG);

                // The popup action is dispatched only when the page id is non-empty, along with
                // the collection as the edition.
                if (!TextUtils.isEmpty(options.pageId)) {
                    action.addParam(Action.ActionParam.POPUP_ID, options.pageId);
                    action.addParam(Action.ActionParam.EDITION, collection);
                    ReaderManager.getInstance().getActionManager().notify(action);
                }
            }
        }
    }

    @Override
    public void openBookmarkedPage(AppCompatActivity context, ReaderPage page) {
        // page must be non-null, since its fields are read directly.
        openBookmarkedPage(context, page.getId(), page.getEditionGuid(), page.getPageType());
    }

    @Override
    public void openBookmarkedPage(AppCompatActivity context, String pageId, String pageEditionGuid, String pageType) {
        // All three values must be non-empty, or the call does nothing.
        if (!TextUtils.isEmpty(pageType) && !TextUtils.isEmpty(pageId) && !TextUtils.isEmpty(pageEditionGuid)){
            ArrayList<String> pageIdsToOpen = new ArrayList<>(1);
            pageIdsToOpen.add(pageId);
            ContentOptions options = new ContentOptions();

            // In single-instance mode, only the edition guid goes back to the launching activity,
            // under "arg_edition_id" with RESULT_OK. The page id and type are not returned.
            if (mReaderManager.getUseSingleReaderInstance()) {
                Intent resultIntent = new Intent();
                // Pass data back to the Activity that launched this Activity
                resultIntent.putExtra("arg_edition_id", pageEditionGuid);
                context.setResult(Activity.RESULT_OK, resultIntent);
                context.finish();
            } else{
                // Otherwise a reader is loaded for the one-page id list with default options, and
                // both callbacks only log.
                mReaderManager.loadReader(context, pageIdsToOpen, options, new ReaderLoadListener() {
                    @Override
                    public void loaded() {
                        Log.d(TAG, "loaded: NOT SINGLE INSTANCE");
                    }

                    @Override
                    public void failed(ContentException ce) {
                        Log.d(TAG, "failed: NOT SINGLE INSTANCE");
                    }
                });
            }
        }
    }
}
