/*
 * Lets ViewModelProvider build BookmarksViewModel, whose constructor needs a content manager that
 * the default factory cannot supply. BookmarksViewModel.create hands this factory to the provider,
 * which calls create only when the activity has no stored model yet.
 */
package com.sollario.reader_sdk.component.object.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.sollario.reader_sdk.component.content.IContentManager;

/**
 * Builds BookmarksViewModel with the application and the content manager it reads from.
 */
public class BookmarksViewModelFactory implements ViewModelProvider.Factory {

    private final Application mApplication;
    private final IContentManager mContentManager;

    public BookmarksViewModelFactory(Application application, IContentManager contentManager) {
        mApplication = application;
        mContentManager = contentManager;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // isAssignableFrom accepts BookmarksViewModel or any of its supertypes, such as ViewModel;
        // any other class, including a subclass of BookmarksViewModel, reaches the exception.
        if (modelClass.isAssignableFrom(BookmarksViewModel.class)) {
            return (T) new BookmarksViewModel(mApplication, mContentManager);
        }
        throw new IllegalArgumentException("Unknown ViewModel class: " + modelClass.getName());
    }
}
