/*
 * Strip of page thumbnails that opens over the reader and lets the user jump to a page. show()
 * builds the fragment, has setPages() flatten the page groups into three parallel lists (thumbnail
 * item, page number, group index) that share one index per thumbnail, then adds it to the
 * container and the back stack. onViewCreated feeds those lists to a horizontal carousel, and a
 * tap goes through onPageSelected, which sends GOTOPAGE and then close(). Visibility actions are
 * sent in pairs from onViewCreated and onDestroyView.
 */
package com.sollario.reader_sdk.fragment.reader;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.adapter.ImageCarouselAdapter;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.images.ImageOptions;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.PageBrowserPage;
import com.sollario.reader_sdk.component.object.content.PageGroup;
import com.sollario.reader_sdk.component.object.content.PageGroups;
import com.sollario.reader_sdk.component.object.content.ReaderPage;

import java.util.ArrayList;
import java.util.List;

/**
 * Strip of page thumbnails over the reader, one item per page of the page groups, the current page
 * selected. It sits on the back stack, so Back closes it; a tap sends GOTOPAGE for that page and
 * closes it. Opening and closing send PAGEBROWSER_VISBILITY_CHANGED with VISIBILITY View.VISIBLE
 * and View.GONE.
 */
public class PSPageBrowserFragment extends Fragment {
    /**
     * Used as the fragment tag, the back-stack entry name and the source of every action sent, so
     * show() and close() find the same entry.
     */
    private static final String TAG = "PS_" + PSPageBrowserFragment.class.getSimpleName();

    /**
     * The same index in mItems, mPageNums and mGroupIndexes describes one thumbnail; they are
     * filled together in setPages and read together in onPageSelected.
     */
    private final List<PageBrowserPage> mItems = new ArrayList<>();
    private final List<Integer> mPageNums = new ArrayList<>();
    private final List<Integer> mGroupIndexes = new ArrayList<>();
    /**
     * Index in mItems of the first page of the current group, or -1 when none was matched, in
     * which case nothing is selected or scrolled to.
     */
    private int mSelectedPosition = -1;

    /**
     * Adds the browser to the container unless it is already shown there.
     */
    public static void show(FragmentActivity activity, int containerId, PageGroups groups, int currentIndex) {
        // With no activity or no page groups there is nothing to show, so the call does nothing.
        if (activity == null || groups == null) {
            return;
        }
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // A second call while the browser is already attached would stack another copy, so it is
        // skipped.
        if (fragmentManager.findFragmentByTag(TAG) != null) {
            return;
        }
        PSPageBrowserFragment fragment = new PSPageBrowserFragment();
        // The pages are set before the transaction, so the lists are full by the time
        // onViewCreated reads them.
        fragment.setPages(groups, currentIndex);
        // The back-stack entry is what lets Back close the browser and what close() pops by name;
        // commitAllowingStateLoss still commits after the activity has saved its state.
        fragmentManager.beginTransaction()
                .add(containerId, fragment, TAG)
                .addToBackStack(TAG)
                .commitAllowingStateLoss();
    }

    /**
     * The page's thumbnailUrl, else its page image on the endpoint; null when neither can be made.
     */
    public static String getThumbnailUrl(BaseReaderPage page) {
        // Only a ReaderPage carries its own thumbnail URL, and it wins when non-empty.
        if (page instanceof ReaderPage && !TextUtils.isEmpty(((ReaderPage) page).getThumbnailUrl())) {
            return ((ReaderPage) page).getThumbnailUrl();
        }
        try {
            // The endpoint is keyed by the iosPid when that is set, else by the page id.
            String pageGuid = !TextUtils.isEmpty(page.getIosPid()) ? page.getIosPid() : page.getId();
            return ReaderManager.getInstance().getEndpointManager().getPageJpgEndpoint(pageGuid, page.isEncrypted()).toString();
        } catch (Exception e) {
            // Any failure while building the endpoint URL leaves the thumbnail without a URL
            // (null) rather than stopping the list.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Flattens the groups in order. For groups [p1,p2] and [p3,p4] with currentIndex 1, items are
     * p1..p4, group indexes 0,0,1,1 and the selected position is 2.
     */
    void setPages(PageGroups groups, int currentIndex) {
        for (int i = 0; i < groups.size(); i++) {
            PageGroup group = groups.get(i);
            if (group == null) {
                // A null group adds no items, and if it is the current group nothing gets
                // selected.
                continue;
            }
            if (i == currentIndex) {
                // Recorded before this group's pages are added, so it points at the group's first
                // page.
                mSelectedPosition = mItems.size();
            }
            for (BaseReaderPage page : group.getPages()) {
                PageBrowserPage item = new PageBrowserPage();
                item.displayName = page.getDisplayName();
                item.url = getThumbnailUrl(page);
                item.name = page.getName();
                item.isEncrypted = page.isEncrypted();
                mItems.add(item);
                mPageNums.add(page.getPageNum());
                mGroupIndexes.add(i);
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ps_page_browser_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ImageOptions options = new ImageOptions();
        options.placeholderResource = R.drawable.cover_placeholder;

        // A tap is accepted only when the tapped view carries an Integer under tag_metaPosition;
        // that value indexes the parallel lists.
        ImageCarouselAdapter adapter = new ImageCarouselAdapter(options, v -> {
            Object position = v.getTag(R.id.tag_metaPosition);
            if (position instanceof Integer) {
                onPageSelected((Integer) position);
            }
        });
        adapter.setShowPageNumbers(true);
        adapter.setList(mItems);
        adapter.setSelectedPage(mSelectedPosition);

        RecyclerView recyclerView = view.findViewById(R.id.pageBrowserList);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setAdapter(adapter);
        // Scrolling is skipped when no current group was matched.
        if (mSelectedPosition > -1) {
            recyclerView.scrollToPosition(mSelectedPosition);
        }
        notifyVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroyView() {
        // Sent before super, on every view teardown, whether from a tap, Back or the activity
        // closing, so listeners always see GONE after VISIBLE.
        notifyVisibility(View.GONE);
        super.onDestroyView();
    }

    protected void onPageSelected(int position) {
        // Guards the parallel-list lookups against a stale or bad position.
        if (position < 0 || position >= mItems.size()) {
            return;
        }
        Action action = new Action(Action.ActionName.GOTOPAGE, TAG);
        // PAGE_NUM is the page's own number and PAGE_INDEX the index of its group in the page
        // groups.
        action.addParam(Action.ActionParam.PAGE_NUM, mPageNums.get(position));
        action.addParam(Action.ActionParam.PAGE_INDEX, mGroupIndexes.get(position));
        ReaderManager.getInstance().getActionManager().notify(action);
        close();
    }

    public void close() {
        // Popping after the state is saved would throw, so in that case the browser stays open.
        if (isAdded() && !getParentFragmentManager().isStateSaved()) {
            // Inclusive pop removes the browser's own back-stack entry, which destroys its view
            // and sends GONE.
            getParentFragmentManager().popBackStack(TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    private void notifyVisibility(int visibility) {
        Action action = new Action(Action.ActionName.PAGEBROWSER_VISBILITY_CHANGED, TAG);
        action.addParam(Action.ActionParam.VISIBILITY, visibility);
        ReaderManager.getInstance().getActionManager().notify(action);
    }
}
