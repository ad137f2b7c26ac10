/*
 * An abstract Android fragment that finds a PageGroup, fetches the page's SimpleContent into it
 * and passes the filled group to a caller's listener. The group comes either from mContent, if
 * already set, or from the content manager's database, looked up by mContentId. Subclasses supply
 * file loading, the endpoint, printing, sharing, the page type and a unique id. Loading starts in
 * onActivityCreated, and the error card's refresh button runs it again. Most failures go to
 * onPageLoadFailed, which reports to the ReaderLoadListener and may show the error card. All view
 * visibility changes are posted to mUIHandler.
 */
package com.sollario.reader_sdk.fragment.page;

import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.content.IContentManager.IContentListener;
import com.sollario.reader_sdk.component.listener.ReaderLoadListener;
import com.sollario.reader_sdk.component.object.content.BaseContent;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.component.object.content.PageGroup;
import com.sollario.reader_sdk.component.object.content.SimpleContent;
import com.sollario.reader_sdk.component.viewholders.ErrorCardVH;
import com.sollario.reader_sdk.fragment.ActionContentFragment;
import com.sollario.reader_sdk.util.PSUtils;

import java.io.File;

/**
 * The base fragment is typed on PageGroup, so mContent holds the group of one or two pages (left
 * and right) this fragment shows.
 */
public abstract class PageFragment extends ActionContentFragment<PageGroup> {

    private final static String TAG = "PS_" + PageFragment.class.getSimpleName();
    protected FrameLayout mErrorContainer;
    /**
     * Optional; while null, checkValidUniqueId returns true and loading is never blocked by the id
     * check.
     */
    public Listener_UniqueIdChecker mUniqueIdChecker;
    private ProgressBar mProgressBar;
    private Runnable mPageRunnable;
    /**
     * Attached from ReaderManager.sReaderLoadListener when a load passes its checks, and cleared
     * in onDestroy; it receives failure reports and the loaded notice.
     */
    private ReaderLoadListener mLoadListener;
    /**
     * Stays null when the layout has no error_container, so every use must check for null.
     */
    protected ErrorCardVH mErrorCardVH;

    /**
     * Abstract methods
     **/
    public abstract void loadPageContent(File finalTempFile);

    public abstract String getContentEndpoint(BaseContent content);

    @Override
    public abstract void loadContent();

    public abstract void printPage(SimpleContent<?> content);

    public abstract void sharePage(PageGroup content);

    @Override
    public abstract String getPageType();

    protected abstract String getUniqueId();

    /**
     * Drops the pending runnable and the load listener so late callbacks do not report to a dead
     * screen; errors are only printed so super.onDestroy still runs.
     */
    @Override
    public void onDestroy() {
        try {
            mHandler.removeCallbacks(mPageRunnable);
            setLoadListener(null);
            mProgressBar = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Starts the subclass's loading once the activity exists; exceptions are printed rather than
     * thrown so fragment creation goes on.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            loadContent();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            if (mErrorCardVH != null) {
                mErrorCardVH.onConfigurationChanged(newConfig);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends filePath as one encoded segment, and getPath decodes it again; for example
     * "/data/books" and "p1.pdf" give "/data/books/p1.pdf".
     */
    public String getFullPath(String baseDirectory, String filePath) {
        return Uri.withAppendedPath(Uri.parse(baseDirectory), filePath).getPath();
    }

    public ReaderLoadListener getLoadListener() {
        return mLoadListener;
    }

    public void setLoadListener(ReaderLoadListener loadListener) {
        this.mLoadListener = loadListener;
    }

    /**
     * Steps run in order: show the progress bar, check the unique id, then require mHandler. The
     * load listener is attached only when both checks pass, so a failure on the other branch
     * reports to whatever listener was set before, possibly none.
     */
    protected void loadContent(final IContentListener<PageGroup> pageContentListener) {
        try {
            showProgressBar();
            boolean validUniqueId = checkValidUniqueId();
            if (mHandler != null && validUniqueId) {
                setLoadListener(ReaderManager.sReaderLoadListener);
                // An existing group skips the database; otherwise the id is looked up, and having
                // neither counts as INVALID_PAGES.
                if (mContent != null) {
                    loadPageContent(mContent, pageContentListener);
                } else if (!TextUtils.isEmpty(mContentId)) {
                    loadPage(mContentId, new IContentListener<PageGroup>() {
                        @Override
                        public void deliverContent(PageGroup content) {
                            // A lookup that returns null is turned into INVALID_PAGES rather than
                            // passed on.
                            if (content != null) {
                                mContent = content;
                                loadPageContent(mContent, pageContentListener);
                            } else {
                                onPageLoadFailed(new ContentException(ContentException.Reason.INVALID_PAGES, TAG));
                            }
                        }

                        @Override
                        public void failed(ContentException ce) {
                            onPageLoadFailed(ce);
                        }
                    });
                } else {
                    onPageLoadFailed(new ContentException(ContentException.Reason.INVALID_PAGES, TAG));
                }
            } else {
                onPageLoadFailed(new ContentException(ContentException.Reason.INVALID_PAGES, TAG));
            }
        } catch (Exception e) {
            onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }

    }

    /**
     * Uses the page content already cached on the page if there is one; otherwise it asks the
     * content manager by page and page type. A null listener silently drops the result, and a
     * group with no page goes to onPageLoadFailed instead.
     */
    public void getPageContent(final PageGroup content, final IContentListener<SimpleContent<?>> pageContentListener) {
        try {
            BaseReaderPage uPage = content.getPage();
            if (uPage != null) {
                final SimpleContent<?> simpleContent = uPage.getPageContent();
                IContentListener<SimpleContent<?>> simpleContentListener = new IContentListener<SimpleContent<?>>() {
                    @Override
                    public void deliverContent(SimpleContent<?> content) {
                        if (pageContentListener != null) {
                            pageContentListener.deliverContent(content);
                        }
                    }

                    @Override
                    public void failed(ContentException ce) {
                        if (pageContentListener != null) {
                            pageContentListener.failed(ce);
                        }
                    }
                };
                if (simpleContent == null) {
                    mReaderManager.getContentManager().getPageContent(content.getPage(), getPageType(), simpleContentListener);
                } else if (pageContentListener != null) {
                    pageContentListener.deliverContent(simpleContent);
                }
            } else {
                onPageLoadFailed(new ContentException(ContentException.Reason.INVALID_PAGES, TAG));
            }
        } catch (Exception e) {
            onPageLoadFailed(e);
        }
    }

    /**
     * The instanceof test also rejects a null group. The fetched content is merged into mContent,
     * not into the parameter, and mContent is what gets delivered.
     */
    public void loadPageContent(final PageGroup content, final IContentListener<PageGroup> pageContentListener) {
        try {
            if (content instanceof PageGroup) {
                getPageContent(content, new IContentListener<SimpleContent<?>>() {
                    @Override
                    public void deliverContent(SimpleContent<?> content) {
                        try {
                            if (content != null && mContent != null) {
                                // The page is saved again, with no callback, only when addContent
                                // reports that the group changed.
                                if (mContent.addContent(content)) {
                                    mReaderManager.getContentManager().insertPage(mContent.getPage(), null);
                                }
                                if (pageContentListener != null) {
                                    pageContentListener.deliverContent(mContent);
                                }
                            } else {
                                // Fires both when nothing was fetched and when mContent was
                                // cleared before the callback ran.
                                onPageLoadFailed(new ContentException(ContentException.Reason.UNKNOWN, TAG));
                            }
                        } catch (Exception e) {
                            // Errors inside delivery are only printed, so the caller's listener
                            // may never hear back.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void failed(ContentException ce) {
                        onPageLoadFailed(ce);
                    }
                });
            } else {
                onPageLoadFailed(new ContentException(ContentException.Reason.INVALID_PAGES, TAG));
            }
        } catch (Exception e) {
            onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    /**
     * Called by subclasses once a page is on screen; here it only hides the spinner.
     */
    public void onPageContentLoaded(IContent content) {
        hideProgressBar();
    }

    public void onPageLoadFailed(ContentException ce) {
        onPageLoadFailed(ce, true);
    }

    /**
     * A null exception becomes UNKNOWN before reporting. If reporting or showing the card throws,
     * the listener gets the original exception (which may be null) and then an UNKNOWN one
     * wrapping the new error.
     */
    public void onPageLoadFailed(ContentException ce, boolean showErrorCard) {
        try {
            ContentException exception = ce != null ? ce : new ContentException(ContentException.Reason.UNKNOWN, TAG);
            if (mLoadListener != null) {
                mLoadListener.failed(exception);
            }
            if (showErrorCard) {
                showErrorCard();
            }
        } catch (Exception e) {
            if (mLoadListener != null) {
                mLoadListener.failed(ce);
                mLoadListener.failed(new ContentException(ContentException.Reason.UNKNOWN, TAG, e));
            }
        }
    }

    /**
     * Wraps any Throwable-derived exception as EXCEPTION so it can travel the same reporting path.
     */
    public void onPageLoadFailed(Exception e) {
        onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
    }

    /**
     * The null argument becomes an UNKNOWN exception in the two-argument overload.
     */
    public void onPageLoadFailed() {
        onPageLoadFailed((ContentException) null);
    }

    public void onReaderLoaded() {
        if (mLoadListener != null) {
            mLoadListener.loaded();
        }
    }

    /**
     * Reads the page from the database by the subclass's unique id, page type and page id, and
     * wraps it in a new PageGroup. A null result fails as INVALID_ARTICLES. When the fragment is
     * not usable nothing is called, so the listener gets no answer at all.
     */
    public void getPage(String pageId, final IContentListener<PageGroup> pageContentListener) {
        try {
            if (usable()) {
                ContentOptions opts = new ContentOptions();
                opts.pageType = getPageType();
                opts.pageId = pageId;
                mReaderManager.getContentManager().getPageFromDb(getUniqueId(), opts, new IContentListener<BaseReaderPage>() {
                    @Override
                    public void deliverContent(BaseReaderPage content) {
                        if (content != null) {
                            PageGroup pageGroup = new PageGroup(content);
                            if (pageContentListener != null) {
                                pageContentListener.deliverContent(pageGroup);
                            }
                        } else {
                            if (pageContentListener != null) {
                                pageContentListener.failed(new ContentException(ContentException.Reason.INVALID_ARTICLES, TAG));
                            }
                        }
                    }

                    @Override
                    public void failed(ContentException ce) {
                        if (pageContentListener != null) {
                            pageContentListener.failed(ce);
                        }
                    }
                });
            }
        } catch (Exception e) {
            onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    /**
     * Finds the progress bar and the error container; the error card and its tap, refresh and
     * dismiss handlers are wired only when the container exists.
     */
    @Override
    public void setupViews(View rootView) {
        super.setupViews(rootView);
        try {
            mProgressBar = rootView.findViewById(R.id.progress_bar);
            mErrorContainer = rootView.findViewById(R.id.error_container);
            if (mErrorContainer != null) {
                mErrorContainer.setOnClickListener(this::onErrorCardTapped);
                View.OnClickListener cardRefreshedListener = this::onErrorCardRefreshed;
                View.OnClickListener cardDismissedListener = this::onErrorCardDismissed;
                mErrorCardVH = createErrorCardVH(mErrorContainer, cardRefreshedListener, cardDismissedListener);
                // The spinner is shown after setup so it is visible until a page or an error
                // replaces it.
                mErrorCardVH.setupErrorCard();
            }
            showProgressBar();
        } catch (Exception e) {
            onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    /**
     * Hook for subclasses to give a custom error card; it receives the container and both click
     * handlers.
     */
    protected ErrorCardVH createErrorCardVH(final ViewGroup viewGroup, View.OnClickListener refreshListener, View.OnClickListener dismissListener) {
        return new ErrorCardVH(viewGroup, refreshListener, dismissListener);
    }

    /**
     * Empty on purpose so subclasses can react to taps on the container.
     */
    protected void onErrorCardTapped(View view) {

    }

    /**
     * Refresh simply runs the whole load again from the start.
     */
    protected void onErrorCardRefreshed(final View view) {
        try {
            loadContent();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void onErrorCardDismissed(final View view) {
        try {
            if (usable()) {
                hideErrorCard();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * usable() is checked again inside the posted task because the fragment may have been detached
     * by the time it runs.
     */
    protected void hideErrorCard() {
        try {
            if (usable() && mUIHandler != null) {
                mUIHandler.post(() -> {
                    if (usable() && mErrorContainer != null) {
                        // Visibility is changed only when it differs, which avoids extra layout
                        // passes.
                        if (mErrorContainer.getVisibility() != View.GONE) {
                            mErrorContainer.setVisibility(View.GONE);
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors hideErrorCard, with the same check repeated inside the posted task.
     */
    protected void showErrorCard() {
        try {
            if (usable() && mUIHandler != null) {
                mUIHandler.post(() -> {
                    if (usable() && mErrorContainer != null) {
                        if (mErrorContainer.getVisibility() != View.VISIBLE) {
                            mErrorContainer.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Failures here are reported with showErrorCard false, so a spinner problem does not cover the
     * page with the error card.
     */
    protected void hideProgressBar() {
        try {
            if (usable() && mUIHandler != null) {
                mUIHandler.post(() -> {
                    if (mProgressBar != null) {
                        mProgressBar.setVisibility(View.GONE);
                    }
                });
            }
        } catch (Exception e) {
            onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e), false);
        }
    }

    /**
     * Unlike hideProgressBar, this does not check usable(), so it can be called during setup; the
     * null check on the bar happens when the posted task runs.
     */
    protected void showProgressBar() {
        try {
            if (mUIHandler != null) {
                mUIHandler.post(() -> {
                    if (mProgressBar != null) {
                        mProgressBar.setVisibility(View.VISIBLE);
                    }
                });
            }
        } catch (Exception e) {
            onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e), false);
        }
    }

    /**
     * Passes the page's cached content, which can still be null if it has not been fetched yet.
     * These failures carry no TAG, unlike the others.
     */
    public void printPage() {
        try {
            if (mContent != null) {
                if (mContent.getPage() != null) {
                    printPage(mContent.getPage().getPageContent());
                } else {
                    onPageLoadFailed(new ContentException(ContentException.Reason.INVALID_PAGES));
                }
            } else {
                onPageLoadFailed(new ContentException(ContentException.Reason.INVALID_PAGES));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands the whole group to the subclass once it has a page; with no group or no page it fails
     * as INVALID_PAGES.
     */
    public void sharePage() {
        try {
            if (mContent != null) {
                if (mContent.getPage() != null) {
                    sharePage(mContent);
                } else {
                    onPageLoadFailed(new ContentException(ContentException.Reason.INVALID_PAGES));
                }
            } else {
                onPageLoadFailed(new ContentException(ContentException.Reason.INVALID_PAGES));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For a two-page group the id is the left and right ids joined by PSUtils.insertSeparator. If
     * the right page is null, only the left id is returned. A group with just a left page falls
     * back to super.getItemId().
     */
    @Override
    protected String getItemId() {
        String folioId;
        if (mContent != null) {
            IContent contentLeft = mContent.getLeft();
            if (contentLeft != null) {
                folioId = contentLeft.getId();
                if (mContent.hasBoth()) {
                    IContent contentRight = mContent.getRight();
                    if (contentRight != null) {
                        folioId = PSUtils.insertSeparator(folioId, contentRight.getId());
                    }
                    return folioId;
                }
            }
        }
        return super.getItemId();
    }

    /**
     * Reloads only when the base class reports that the stored content changed, so passing the
     * same content again does not trigger a reload.
     */
    @Override
    public boolean update(PageGroup pageContent) {
        boolean updated = super.update(pageContent);
        if (updated) {
            updateOrientation();
            loadContent();
        }
        return updated;
    }

    /**
     * An empty pageId returns without calling the listener, so callers get no failure for that
     * case.
     */
    public void loadPage(String pageId, final IContentListener<PageGroup> pageContentListener) {
        try {
            if (!TextUtils.isEmpty(pageId)) {
                getPage(pageId, new IContentListener<PageGroup>() {
                    @Override
                    public void deliverContent(PageGroup content) {
                        if (pageContentListener != null) {
                            pageContentListener.deliverContent(content);
                        }
                    }

                    @Override
                    public void failed(ContentException ce) {
                        if (pageContentListener != null) {
                            pageContentListener.failed(ce);
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateOrientation() {
        try {
            int orientation = getResources().getConfiguration().orientation;
        } catch (Exception e) {
            // Errors here are reported without the error card.
            onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e), false);
        }
    }

    /**
     * Returns false only when both ids are non-empty and differ, ignoring case. For example "ABC"
     * and "abc" pass, while "abc" and "abd" make loadContent fail as INVALID_PAGES. Errors are
     * printed and leave the result true.
     */
    protected boolean checkValidUniqueId() {
        boolean validUniqueId = true;
        try {
            if (mUniqueIdChecker != null) {
                String prevUniqueId = mUniqueIdChecker.getCurrentUniqueId();
                String uniqueId = getUniqueId();
                if (!TextUtils.isEmpty(prevUniqueId) && !TextUtils.isEmpty(uniqueId)) {
                    validUniqueId = prevUniqueId.equalsIgnoreCase(uniqueId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return validUniqueId;
    }

    /**
     * Implemented by the host to give the unique id it currently expects this fragment to show.
     */
    public interface Listener_UniqueIdChecker {
        String getCurrentUniqueId();
    }
}
