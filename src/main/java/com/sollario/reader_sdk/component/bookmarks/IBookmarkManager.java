/*
 * Declares how pages are bookmarked or saved, how bookmarked pages are queried through a callback
 * or as LiveData, and how a bookmarked page is opened.
 */
package com.sollario.reader_sdk.component.bookmarks;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LiveData;

import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.listener.ReaderLoadListener;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.component.object.content.PageCollection;
import com.sollario.reader_sdk.component.object.content.ReaderPage;

import java.util.List;

public interface IBookmarkManager {
    /**
     * In each of these four methods, isBookmark picks which page state is changed: the bookmark
     * flag when true, the saved (downloaded) flag when false.
     */
    void toggleBookmark(IContent content, PageCollection pageCollection, boolean isBookmark);
    void addBookmark(IContent content, PageCollection pageCollection, boolean isBookmark);
    void removeBookmark(IContent content, PageCollection pageCollection, boolean isBookmark);
    void removeBookmarks(List<IContent> content, PageCollection pageCollection, boolean isBookmark);
    /**
     * Results arrive through the listener's deliverContent or failed rather than as a return
     * value.
     */
    void getAllBookmarks(final IContentManager.IContentListListener<List<? extends BaseReaderPage>> contentListener);
    void getBookmarksForEdition(PageCollection pageCollection, IContentManager.IContentListListener<List<? extends BaseReaderPage>> contentListener);
    void getBookmarksForEditionGuid(String guid, IContentManager.IContentListListener<List<? extends BaseReaderPage>> contentListener);
    /**
     * These return observable lists, unlike the callback queries above.
     */
    LiveData<List<ReaderPage>> getLiveBookmarks();
    LiveData<List<ReaderPage>> getLiveBookmarksForEdition(PageCollection pageCollection);
    LiveData<List<ReaderPage>> getLiveBookmarksForEditionGuid(String guid);
    /**
     * Three ways to open a page: from a page and its collection, from a page alone, or from raw
     * ids.
     */
    void openBookmarkedPage(AppCompatActivity context, AppCompatActivity readerContext,
                            ReaderPage page, PageCollection pageCollection, ReaderLoadListener readerLoadListener);
    void openBookmarkedPage(AppCompatActivity context, ReaderPage page);
    void openBookmarkedPage(AppCompatActivity context, String pageId, String pageEditionGuid, String pageType);
}
