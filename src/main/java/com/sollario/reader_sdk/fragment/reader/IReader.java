package com.sollario.reader_sdk.fragment.reader;

import androidx.annotation.NonNull;

import com.sollario.reader_sdk.adapter.BasePagerAdapter;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.object.content.BaseContent;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.PageCollection;
import com.sollario.reader_sdk.component.object.content.PageGroups;
import com.sollario.reader_sdk.fragment.BaseFragment;

import java.util.List;

/**
 * A reader fragment over one page collection, as the reader activities and their action helper
 * drive it.
 */
public interface IReader<T extends PageCollection> {

    void updateCollection(@NonNull PageCollection pageCollection, @NonNull ContentOptions options);

    BasePagerAdapter getPagesAdapter();

    void loadContent(boolean notifyLoaded);

    void loadPages(List<BaseReaderPage> pages, boolean dualPageSpread);

    PageGroups getPageGroups();

    void enablePageSwipe(boolean enablePageSwipe);

    BaseFragment getBaseFragment();

    void setBackgroundColorValue(String colorValue);

    ContentOptions getContentOptions();

    String getPageNumberString(int pageIndex);

    BaseContent getCurrentPage();

    int getCurrentPageIndex();

    /**
     * Shows the page browser in the container view with this id.
     */
    void showPageBrowser(int containerId);
}
