package com.sollario.reader_sdk.component.object.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;

import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.object.content.ReaderPage;

import java.util.List;

/**
 * Live lists of bookmarked pages from the content manager's database. A null page type lists
 * every type; an empty edition guid lists every edition.
 */
public class BookmarksViewModel extends AndroidViewModel {

    private final IContentManager mContentManager;

    public BookmarksViewModel(@NonNull Application application, IContentManager contentManager) {
        super(application);
        mContentManager = contentManager;
    }

    /**
     * The view model is scoped to the activity, so fragments of one activity share it.
     */
    public static BookmarksViewModel create(AppCompatActivity activity, BookmarksViewModelFactory factory) {
        return new ViewModelProvider(activity, factory).get(BookmarksViewModel.class);
    }

    public LiveData<List<ReaderPage>> getLiveBookmarksForPageType(String pageType) {
        return getLiveBookmarksForEdition("", pageType);
    }

    public LiveData<List<ReaderPage>> getLiveBookmarksForEdition(String guid, String pageType) {
        ContentOptions options = new ContentOptions();
        options.bookmarked = true;
        options.pageType = pageType;
        return mContentManager.getLivePageListFromDb(guid != null ? guid : "", options);
    }
}
