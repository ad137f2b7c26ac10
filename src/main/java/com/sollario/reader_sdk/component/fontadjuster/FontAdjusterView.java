/*
 * Shows the current article text size between a decrease button and an increase button, and stores
 * each change in shared preferences before broadcasting it. init inflates the layout and wires the
 * buttons, getTextSize reads and parses the stored value, and changeTextSize clamps, stores,
 * relabels and notifies.
 */
package com.sollario.reader_sdk.component.fontadjuster;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.action.Action;

/**
 * Article text size panel. Its buttons change the size the way the article page's
 * Android.increaseTextSize/decreaseTextSize do: the size ("26px") is stored under
 * "article_text_size_key" in "user_preferences" and TEXT_SIZE_CHANGED is sent, on which every open
 * article applies it (the empty PAGE_GUID matches no article, so none is skipped).
 */
public class FontAdjusterView extends LinearLayout {
    private static final String TAG = "PS_FontAdjusterView";
    private static final String PREFS_NAME = "user_preferences";
    private static final String KEY_TEXT_SIZE = "article_text_size_key";
    /**
     * Sizes are in px: each tap moves by 2 within 14 to 48, and 26 is used when nothing valid is
     * stored.
     */
    private static final int DEFAULT_SIZE = 26, STEP = 2, MIN_SIZE = 14, MAX_SIZE = 48;

    private TextView mSizeLabel;

    public FontAdjusterView(Context context) {
        super(context);
        init(context);
    }

    public FontAdjusterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        inflate(context, R.layout.view_font_adjuster, this);
        mSizeLabel = findViewById(R.id.fontAdjusterSize);
        findViewById(R.id.fontAdjusterDecrease).setOnClickListener(v -> changeTextSize(-STEP));
        findViewById(R.id.fontAdjusterIncrease).setOnClickListener(v -> changeTextSize(STEP));
        mSizeLabel.setText(String.valueOf(getTextSize()));
    }

    public boolean isHidden() {
        return getVisibility() != VISIBLE;
    }

    public void showFontAdjuster() {
        // The label is read again on show, since the stored size may have been changed elsewhere
        // while the panel was hidden.
        mSizeLabel.setText(String.valueOf(getTextSize()));
        setVisibility(VISIBLE);
    }

    public void hideFontAdjuster() {
        setVisibility(GONE);
    }

    private SharedPreferences getPrefs() {
        return getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private int getTextSize() {
        String value = getPrefs().getString(KEY_TEXT_SIZE, DEFAULT_SIZE + "px");
        try {
            // Strips "px" and rounds, so "27.5px" gives 28; a value such as "abc" that does not
            // parse falls back to 26.
            return Math.round(Float.parseFloat(value.replace("px", "").trim()));
        } catch (Exception e) {
            return DEFAULT_SIZE;
        }
    }

    private void changeTextSize(int delta) {
        int size = getTextSize();
        int newSize = Math.max(MIN_SIZE, Math.min(MAX_SIZE, size + delta));
        // At a limit the clamp leaves the size unchanged, for example 48 plus 2 stays 48, and
        // nothing is stored or sent.
        if (newSize == size) {
            return;
        }
        // commit writes synchronously, so the new size is stored before the notification goes out.
        getPrefs().edit().putString(KEY_TEXT_SIZE, newSize + "px").commit();
        mSizeLabel.setText(String.valueOf(newSize));

        Action action = new Action(Action.ActionName.TEXT_SIZE_CHANGED, TAG, Action.ActionParam.PAGE_GUID, "");
        action.setForceNotify(true);
        ReaderManager.getInstance().getActionManager().notify(action);
    }
}
