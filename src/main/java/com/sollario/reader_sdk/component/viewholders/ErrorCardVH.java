package com.sollario.reader_sdk.component.viewholders;

import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sollario.reader_sdk.R;

/**
 * The card a page shows in its error container when its content fails to load: a message, a
 * refresh button (retries the load) and a dismiss button. The page shows and hides the container.
 */
public class ErrorCardVH {

    protected final ViewGroup mContainer;
    protected final View.OnClickListener mRefreshListener;
    protected final View.OnClickListener mDismissListener;

    public ErrorCardVH(ViewGroup container, View.OnClickListener refreshListener, View.OnClickListener dismissListener) {
        mContainer = container;
        mRefreshListener = refreshListener;
        mDismissListener = dismissListener;
        inflateCard();
    }

    protected int getLayout() {
        return R.layout.ps_error_card;
    }

    /**
     * The card starts hidden.
     */
    public void setupErrorCard() {
        mContainer.setVisibility(View.GONE);
    }

    /**
     * Inflates the card again so the resources of the new configuration apply.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        inflateCard();
    }

    private void inflateCard() {
        mContainer.removeAllViews();
        View card = LayoutInflater.from(mContainer.getContext()).inflate(getLayout(), mContainer, false);
        card.findViewById(R.id.errorCard_refresh).setOnClickListener(mRefreshListener);
        card.findViewById(R.id.errorCard_dismiss).setOnClickListener(mDismissListener);
        mContainer.addView(card);
    }
}
