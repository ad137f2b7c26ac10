package com.sollario.reader_sdk.fragment.reader;

import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.PageCollection;
import com.sollario.reader_sdk.component.object.content.PageGroups;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;

import java.util.ArrayList;

/**
 * The reader of an edition. With page type "normal" it pages through the edition's pages and opens
 * articles in the article reader; with page type "popup" it is that article reader, paging through
 * the edition's articles.
 */
public class PSPopupsReader extends PSReader<ReaderEdition> {

    private static final String TAG = "PS_" + PSPopupsReader.class.getSimpleName();

    /**
     * The page type of the options becomes the reader's "arg_page_type"; the edition is loaded once
     * the fragment resumes.
     */
    public static PSPopupsReader newInstance(ReaderEdition edition, ContentOptions options) {
        PSPopupsReader reader = new PSPopupsReader();
        ContentOptions contentOptions = options != null ? options : new ContentOptions();
        Bundle args = new Bundle();
        args.putString("arg_page_type", contentOptions.pageType);
        reader.setArguments(args);
        reader.setContentOptions(contentOptions);
        if (edition != null) {
            reader.setPageCollection(edition);
        }
        return reader;
    }

    public boolean isPopupReader() {
        return "popup".equals(mPageType);
    }

    @Override
    protected PageGroups getPopups() {
        return mPageCollection != null ? mPageCollection.getArticles() : null;
    }

    /**
     * The edition reader also fetches the edition's articles (stored, else its article list) onto
     * the edition, so that OPEN_POPUP finds them.
     */
    @Override
    public void updateCollection(@NonNull PageCollection pageCollection, @NonNull ContentOptions options) {
        super.updateCollection(pageCollection, options);
        if (!isPopupReader() && mPageCollection != null && getPopups() == null) {
            mReaderManager.getContentManager().getEditionArticlesOnly(mPageCollection, new IContentManager.IContentListener<PageCollection>() {
                @Override
                public void deliverContent(PageCollection edition) {
                }

                @Override
                public void failed(ContentException ex) {
                    Log.w(TAG, "No articles: " + ex.getReason());
                }
            });
        }
    }

    /**
     * The article reader's pages are the edition's articles, taken as a copy of their list so that
     * regrouping never reorders the edition's own list.
     */
    @Override
    public PageGroups getPageGroups() {
        PageGroups articles = getPopups();
        if (mPageGroups == null && isPopupReader() && articles != null && articles.getPageList() != null) {
            return new PageGroups(new ArrayList<BaseReaderPage>(articles.getPageList()));
        }
        return super.getPageGroups();
    }

    /**
     * The article reader counts articles.
     */
    @Override
    public int getPageCount() {
        if (isPopupReader() && mPageGroups != null) {
            return mPageGroups.getPageCount();
        }
        return super.getPageCount();
    }

    /**
     * Opens the article reader on the article; the article reader itself moves to it. The article
     * reader returns the article's parent page (request 10015), which onActivityResult goes to.
     */
    @Override
    protected void openPopupsList(BaseReaderPage article) {
        try {
            if (isPopupReader()) {
                goToIndex(mPageGroups.getIndexForId(article.getId()));
            } else if (usable() && mPageCollection != null) {
                ContentOptions options = new ContentOptions();
                options.pageType = "popup";
                options.pageId = article.getId();
                startActivityForResult(mReaderManager.createReaderIntent(getActivity(), mPageCollection, options), 10015);
            }
        } catch (Exception e) {
            readerLoadFailure(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    @Override
    public void showPageBrowser(int containerId) {
        try {
            PageGroups pageGroups = getPageGroups();
            if (usable() && pageGroups != null) {
                PSPageBrowserFragment.show(getActivity(), containerId, pageGroups, getCurrentPageIndex());
            }
        } catch (Exception e) {
            readerLoadFailure(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }
}
