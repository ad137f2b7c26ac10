/*
 * Uses the article layout for the error card; the base constructor inflates through getLayout, so
 * this layout applies from the first inflate and after configuration changes.
 */
package com.sollario.reader_sdk.component.viewholders;

import android.view.View;
import android.view.ViewGroup;

import com.sollario.reader_sdk.R;

/**
 * The error card of an article page.
 */
public class PopupErrorCardVH extends ErrorCardVH {

    public PopupErrorCardVH(ViewGroup container, View.OnClickListener refreshListener, View.OnClickListener dismissListener) {
        super(container, refreshListener, dismissListener);
    }

    @Override
    protected int getLayout() {
        return R.layout.ps_popup_error_card;
    }
}
