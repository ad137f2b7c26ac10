/*
 * Builds a lookup from toolbar value strings to a pair of looks, default and active, each an icon
 * resource and a label. The constructor fills the map once. getToolbarAction returns the map
 * itself, so any change a caller makes is seen by every later lookup on this instance.
 */
package com.sollario.feedapp.utilities;

import com.sollario.feedapp.R;
import com.sollario.feedapp.views.actions.ReaderActionState;
import com.sollario.feedapp.views.actions.ReaderActions;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps each toolbar value the host may send to its default and active look. Values missing here
 * are dropped from the toolbar by the activities. "Prev" and "PageLabel" are aliases of
 * "Previous" and "PageBrowser".
 */
public class ToolbarActionHelper {

    private final Map<String, ReaderActions> mToolbarActions = new HashMap<>();

    public ToolbarActionHelper() {
        put("BackButton", R.drawable.ic_toolbar_back, "Back");
        put("Next", R.drawable.ic_toolbar_next, "Next");
        put("Previous", R.drawable.ic_toolbar_previous, "Previous");
        // Alias entries get the same resources as their main value, so both spellings look the
        // same on the toolbar.
        put("Prev", R.drawable.ic_toolbar_previous, "Previous");
        put("PageBrowser", R.drawable.ic_toolbar_pagebrowser, "Pages", R.drawable.ic_toolbar_pagebrowser_active, "Pages");
        put("PageLabel", R.drawable.ic_toolbar_pagebrowser, "Pages", R.drawable.ic_toolbar_pagebrowser_active, "Pages");
        put("Print", R.drawable.ic_toolbar_print, "Print");
        put("Share", R.drawable.ic_toolbar_share, "Share");
        put("TextSize", R.drawable.ic_toolbar_textsize, "Text size", R.drawable.ic_toolbar_textsize_active, "Text size");
        put("DoublePage", R.drawable.ic_toolbar_doublepage, "Double page", R.drawable.ic_toolbar_doublepage_active, "Single page");
        put("Bookmark", R.drawable.ic_toolbar_bookmark, "Save", R.drawable.ic_toolbar_bookmark_active, "Saved");
        put("TextToSpeech", R.drawable.ic_toolbar_tts, "Listen", R.drawable.ic_toolbar_tts_active, "Listening");
        put("Puzzle", R.drawable.ic_toolbar_puzzle, "Puzzle");
    }

    public Map<String, ReaderActions> getToolbarAction() {
        return mToolbarActions;
    }

    private void put(String value, int icon, String label) {
        ReaderActionState state = new ReaderActionState(icon, label);
        // A single-look action uses one state object for both slots, so switching it to active
        // shows no change.
        mToolbarActions.put(value, new ReaderActions(state, state));
    }

    /**
     * Used for actions whose look toggles, for example Bookmark going from "Save" to "Saved".
     */
    private void put(String value, int icon, String label, int activeIcon, String activeLabel) {
        mToolbarActions.put(value, new ReaderActions(new ReaderActionState(icon, label),
                new ReaderActionState(activeIcon, activeLabel)));
    }
}
