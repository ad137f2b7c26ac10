package com.sollario.reader_sdk.adapter.reader;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.sollario.reader_sdk.component.object.content.PageGroup;
import com.sollario.reader_sdk.component.object.content.PopupPage;
import com.sollario.reader_sdk.fragment.page.PageFragment;
import com.sollario.reader_sdk.fragment.page.edition.pdf.PSPdfDPSPageFragment;
import com.sollario.reader_sdk.fragment.page.edition.pdf.PSPdfPageFragment;
import com.sollario.reader_sdk.fragment.page.popup.PSPopupPageFragment;

/**
 * Makes the page fragments: an article page for page type "popup" (a PopupPage), a spread
 * fragment for a two-page group (content id left{|}right) and a single PDF page otherwise.
 */
public class PSPagesAdapter extends PagesAdapter {

    public PSPagesAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Never null: a position without a group gives a PDF page without content, which shows its
     * error card.
     */
    @Override
    public Fragment makeFragment(int position) {
        PageGroup group = mContents != null && position >= 0 && position < mContents.size() ? mContents.get(position) : null;
        PageFragment fragment;
        if (group == null) {
            fragment = PSPdfPageFragment.newInstance(null);
        } else if ("popup".equals(group.getPageType()) || group.getPage() instanceof PopupPage) {
            fragment = PSPopupPageFragment.newInstance(group.getId(), "popup");
        } else if (group.isDualPage()) {
            fragment = PSPdfDPSPageFragment.newInstance(group.getId());
        } else {
            fragment = PSPdfPageFragment.newInstance(group.getId());
        }
        fragment.mUniqueIdChecker = mUniqueIdChecker;
        return fragment;
    }
}
