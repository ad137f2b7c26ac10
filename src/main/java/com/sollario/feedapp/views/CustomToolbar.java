/*
 * Builds the reader's toolbar from a ToolbarModel at runtime and changes item looks later. The
 * constructor adds two horizontal containers, one aligned to the start and one to the end.
 * applyConfig sets the height and colours and refills both containers, and fill makes one TextView
 * per item, storing the item as the view's tag. That tag is the shared state: clicks report it,
 * and updateActionView finds items by its value and writes the new icon and label back into it
 * before rebinding. NavigationFooterView also uses runOnUi and parseColor.
 */
package com.sollario.feedapp.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.sollario.feedapp.R;
import com.sollario.feedapp.models.toolbar.ToolbarItemModel;
import com.sollario.feedapp.models.toolbar.ToolbarModel;
import com.sollario.feedapp.views.actions.ReaderActionState;

import java.util.List;

/**
 * Reader toolbar: the model's left items at the start, its right items at the end, each an icon
 * over its label. Taps go to the item click listener; updateActionView swaps the look of the items
 * with a given value (e.g. the Bookmark item to its active state).
 */
public class CustomToolbar extends Toolbar {

    public interface OnItemClickListener {
        void onItemClick(View view, ToolbarItemModel item);
    }

    private LinearLayout mLeftContainer;
    private LinearLayout mRightContainer;
    private OnItemClickListener mItemClickListener;
    /**
     * Text colour for the items fill builds; it is kept across applyConfig calls when the model's
     * colour is missing or invalid.
     */
    private int mButtonColor = Color.WHITE;

    public CustomToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Zero insets let the containers reach the toolbar's edges.
        setContentInsetsRelative(0, 0);
        mLeftContainer = addContainer(Gravity.START);
        mRightContainer = addContainer(Gravity.END);
    }

    private LinearLayout addContainer(int gravity) {
        LinearLayout container = new LinearLayout(getContext());
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setGravity(Gravity.CENTER_VERTICAL);
        addView(container, new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT, gravity | Gravity.CENTER_VERTICAL));
        return container;
    }

    public void setItemClickListener(OnItemClickListener listener) {
        mItemClickListener = listener;
    }

    /**
     * Rebuilds the items from the model. The height is the model's natural height (or its home
     * height when useNaturalHeight is false), in dp.
     */
    public void applyConfig(ToolbarModel model, boolean useNaturalHeight) {
        // A null model leaves the current toolbar as it is.
        if (model == null) {
            return;
        }
        // Clears the title so only the item containers show.
        setTitle(null);
        int height = useNaturalHeight ? model.naturalHeight : model.homeHeight;
        // A height of 0 or less keeps the current height; otherwise, for example, 56 dp at density
        // 2.0 becomes 112 px for both the minimum and the layout height.
        if (height > 0) {
            setMinimumHeight(dp(height));
            ViewGroup.LayoutParams params = getLayoutParams();
            // Before the toolbar has layout params, only the minimum height is applied.
            if (params != null) {
                params.height = dp(height);
                setLayoutParams(params);
            }
        }
        // Parsed before fill, because fill reads mButtonColor for each new item's text colour.
        mButtonColor = parseColor(model.buttonColor, mButtonColor);
        if (!TextUtils.isEmpty(model.backgroundColor)) {
            // An unparseable colour string makes the background transparent.
            applyBackgroundColor(parseColor(model.backgroundColor, Color.TRANSPARENT));
        }
        fill(mLeftContainer, model.leftItems);
        fill(mRightContainer, model.rightItems);
    }

    /**
     * Gives every item whose value is names[i] (aliases included) the icon and label of states[i].
     */
    public void updateActionView(List<String> names, List<ReaderActionState> states, boolean animate) {
        if (names == null || states == null) {
            return;
        }
        runOnUi(this, () -> {
            // Names and states are paired by index and the shorter list sets the count; a null
            // state skips its name.
            for (int i = 0; i < names.size() && i < states.size(); i++) {
                ReaderActionState state = states.get(i);
                if (state == null) {
                    continue;
                }
                String key = normalise(names.get(i));
                for (LinearLayout container : new LinearLayout[]{mLeftContainer, mRightContainer}) {
                    for (int c = 0; c < container.getChildCount(); c++) {
                        // The cast holds because fill puts only TextViews, each tagged with its
                        // model, in both containers.
                        TextView view = (TextView) container.getChildAt(c);
                        ToolbarItemModel item = (ToolbarItemModel) view.getTag();
                        // Items already showing this state are skipped, so they are not rebound or
                        // animated again.
                        if (key == null || !key.equals(normalise(item.value))
                                || (item.icon == state.icon && TextUtils.equals(item.label, state.label))) {
                            continue;
                        }
                        // The tag model is changed in place, so later clicks and comparisons see
                        // the new look.
                        item.icon = state.icon;
                        item.label = state.label;
                        bind(view, item);
                        if (animate) {
                            // A 150 ms fade from 30% to full opacity marks the change.
                            view.setAlpha(0.3f);
                            view.animate().alpha(1f).setDuration(150).start();
                        }
                    }
                }
            }
        });
    }

    private void fill(LinearLayout container, List<ToolbarItemModel> items) {
        // Old views are removed first, so each applyConfig replaces the items instead of adding to
        // them.
        container.removeAllViews();
        if (items == null) {
            return;
        }
        for (ToolbarItemModel item : items) {
            TextView view = new TextView(getContext());
            view.setTag(item);
            view.setGravity(Gravity.CENTER);
            view.setMinWidth(dp(48));
            view.setPadding(dp(6), dp(4), dp(6), dp(4));
            view.setCompoundDrawablePadding(dp(2));
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            view.setTextColor(mButtonColor);
            view.setOnClickListener(v -> {
                if (mItemClickListener != null) {
                    // The tag is read at click time, so the listener gets the model with any
                    // change made by updateActionView.
                    mItemClickListener.onItemClick(v, (ToolbarItemModel) v.getTag());
                }
            });
            bind(view, item);
            container.addView(view, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    private void bind(TextView view, ToolbarItemModel item) {
        // Puts the icon above the text; an id of 0 means no drawable.
        view.setCompoundDrawablesWithIntrinsicBounds(0, item.icon, 0, 0);
        view.setText(item.label);
        view.setContentDescription(item.label);
    }

    /**
     * Colours the toolbar_curve_background shape (keeping the corner radii the activity set on it),
     * or the plain background when the toolbar has another one.
     */
    private void applyBackgroundColor(int color) {
        Drawable background = getBackground();
        // mutate keeps the colour change from reaching other users of the same drawable resource.
        if (background instanceof LayerDrawable) {
            Drawable shape = ((LayerDrawable) background.mutate()).findDrawableByLayerId(R.id.toolbarGradientDrawable);
            if (shape instanceof GradientDrawable) {
                ((GradientDrawable) shape).setColor(color);
                return;
            }
        }
        // Reached when the background is not a layer list or has no gradient layer with that id.
        setBackgroundColor(color);
    }

    private static String normalise(String value) {
        // Alias values compare equal to their main value, so an update for "Prev" reaches items
        // sent as "Previous".
        if ("PageLabel".equals(value)) return "PageBrowser";
        if ("Prev".equals(value)) return "Previous";
        return value;
    }

    private int dp(int value) {
        // Converts dp to pixels and rounds; 6 dp at density 2.625 is 15.75, which gives 16 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /** Runs now on the main thread, else posts to the view. */
    static void runOnUi(View view, Runnable runnable) {
        // On the main thread the change happens immediately, so it is done when the call returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            view.post(runnable);
        }
    }

    /**
     * Parses "#RRGGBB", "#AARRGGBB", "AARRGGBB" or "0xAARRGGBB"; fallback when empty or invalid.
     */
    static int parseColor(String value, int fallback) {
        if (TextUtils.isEmpty(value)) {
            return fallback;
        }
        String color = value.trim();
        // Strips a 0x prefix, so "0xFF00FF00" is parsed as "#FF00FF00".
        if (color.startsWith("0x") || color.startsWith("0X")) {
            color = color.substring(2);
        }
        try {
            // A missing # is added, so "FF0000" becomes "#FF0000"; other forms, such as "red"
            // turned into "#red", throw IllegalArgumentException and give the fallback.
            return Color.parseColor(color.startsWith("#") ? color : "#" + color);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }
}
