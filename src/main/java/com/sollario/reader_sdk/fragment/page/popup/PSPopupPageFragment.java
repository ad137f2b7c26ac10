package com.sollario.reader_sdk.fragment.page.popup;

import android.os.Bundle;

/**
 * The article page the pages adapter makes for page type "popup": PopupPageFragment loads the
 * article and shows it in a PopupWebViewFragment.
 */
public class PSPopupPageFragment extends PopupPageFragment {

    public static PSPopupPageFragment newInstance(String contentId, String pageType) {
        PSPopupPageFragment fragment = new PSPopupPageFragment();
        Bundle args = new Bundle();
        args.putString("arg_contentId", contentId);
        args.putString("arg_page_type", pageType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Article HTML is not encrypted: nothing to decrypt.
     */
    @Override
    public boolean decrypt() {
        return true;
    }
}
