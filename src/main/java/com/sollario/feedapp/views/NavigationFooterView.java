/*
 * Builds the reader's bottom bar from view_navigation_footer and keeps it in step with paging. The
 * owner sets an INavigationFooterView callback, which supplies page labels, the page total and the
 * footer label and receives the three clicks; before it is set, clicks do nothing. onPageChange,
 * updateNavigationButtons, show and hide go through CustomToolbar.runOnUi, so any thread may call
 * them. show makes the footer visible and then fades it in; hide fades it out and then changes its
 * visibility.
 */
package com.sollario.feedapp.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollario.feedapp.R;

/**
 * Reader footer: previous and next buttons around the current page number and a label that opens
 * the page browser. Texts and clicks go through INavigationFooterView.
 */
public class NavigationFooterView extends LinearLayout {

    public interface INavigationFooterView {
        String getPageNumberString(int pageIndex);

        int getTotalPageCount();

        String getFooterLabel();

        void onPreviousButtonClick();

        void onNextButtonClick();

        void onFooterLabelClick();
    }

    private Button mPreviousButton;
    private Button mNextButton;
    private TextView mPageNumber;
    private TextView mFooterLabel;
    /**
     * Null until set; every click handler and onPageChange check it.
     */
    private INavigationFooterView mCallback;

    public NavigationFooterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        inflate(context, R.layout.view_navigation_footer, this);
        mPreviousButton = findViewById(R.id.footerPreviousButton);
        mNextButton = findViewById(R.id.footerNextButton);
        mPageNumber = findViewById(R.id.footerPageNumber);
        mFooterLabel = findViewById(R.id.footerLabel);

        mPreviousButton.setOnClickListener(v -> {
            if (mCallback != null) mCallback.onPreviousButtonClick();
        });
        mNextButton.setOnClickListener(v -> {
            if (mCallback != null) mCallback.onNextButtonClick();
        });
        mFooterLabel.setOnClickListener(v -> {
            if (mCallback != null) mCallback.onFooterLabelClick();
        });
    }

    public void setNavigationFooterViewCallback(INavigationFooterView callback) {
        mCallback = callback;
        if (callback != null) {
            // The label is read only here, so a later change needs another call.
            mFooterLabel.setText(callback.getFooterLabel());
        }
    }

    public void setTheme(String iconColor, String backgroundColor) {
        // Empty or invalid colours fall back to white icons on a dark grey background.
        int icon = CustomToolbar.parseColor(iconColor, Color.WHITE);
        setBackgroundColor(CustomToolbar.parseColor(backgroundColor, Color.DKGRAY));
        mPreviousButton.setTextColor(icon);
        mNextButton.setTextColor(icon);
        mPageNumber.setTextColor(icon);
        mFooterLabel.setTextColor(icon);
    }

    /**
     * Shows "label / total" for the page at pageIndex, e.g. "2 / 5" or "2 & 3 / 5".
     */
    public void onPageChange(int pageIndex) {
        CustomToolbar.runOnUi(this, () -> {
            // An exception from the callback or from formatting is caught and printed, and the
            // previous page number stays on screen.
            try {
                if (mCallback != null) {
                    mPageNumber.setText(getResources().getString(R.string.screen_footer_page_number,
                            mCallback.getPageNumberString(pageIndex), mCallback.getTotalPageCount()));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public void updateNavigationButtons(boolean isFirstPage, boolean isLastPage) {
        CustomToolbar.runOnUi(this, () -> {
            mPreviousButton.setEnabled(!isFirstPage);
            // A disabled button is dimmed to 30% opacity; a one-page edition passes both flags
            // true and dims both buttons.
            mPreviousButton.setAlpha(isFirstPage ? 0.3f : 1f);
            mNextButton.setEnabled(!isLastPage);
            mNextButton.setAlpha(isLastPage ? 0.3f : 1f);
        });
    }

    public void show(int duration) {
        CustomToolbar.runOnUi(this, () -> {
            // A footer that is already visible and fully opaque is left alone, so repeated calls
            // do not restart the fade.
            if (getVisibility() == VISIBLE && getAlpha() == 1f) {
                return;
            }
            setVisibility(VISIBLE);
            // The listener goes first, so a fade-out this cancels does not hide the footer at its end.
            animate().setListener(null).alpha(1f).setDuration(duration).start();
        });
    }

    public void hide(boolean animate, boolean setGone, int duration) {
        // INVISIBLE keeps the footer's space in the layout, while GONE frees it.
        int hidden = setGone ? GONE : INVISIBLE;
        CustomToolbar.runOnUi(this, () -> {
            if (!animate) {
                // Cancels any running fade so it stops changing alpha once the footer is hidden.
                animate().cancel();
                setVisibility(hidden);
                return;
            }
            // Alpha stays at 0 after this fade, so show's early-return check fails and it fades
            // the footer back in.
            animate().alpha(0f).setDuration(duration).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    setVisibility(hidden);
                }
            }).start();
        });
    }
}
