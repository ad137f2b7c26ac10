package com.sollario.reader_sdk.fragment;

import android.os.Bundle;

/**
 * A fragment showing one piece of content: its id comes from "arg_contentId" and its page type from
 * "arg_page_type" ("normal" when absent).
 */
public abstract class BaseContentFragment extends BaseFragment {

    protected String mContentId;
    protected String mPageType = "normal";

    public abstract void loadContent();

    public abstract boolean decrypt();

    @Override
    public void setupArguments(Bundle args) {
        super.setupArguments(args);
        if (args != null) {
            mContentId = args.getString("arg_contentId", mContentId);
            mPageType = args.getString("arg_page_type", "normal");
        }
    }

    public String getContentId() {
        return mContentId;
    }

    public String getPageType() {
        return mPageType;
    }
}
