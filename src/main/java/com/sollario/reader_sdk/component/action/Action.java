package com.sollario.reader_sdk.component.action;

import java.util.HashMap;
import java.util.Locale;

/**
 * A named event or command passed through the action manager, with an origin tag and optional
 * parameters. getParams() is null until a parameter is added or a map is set.
 */
public class Action {

    /**
     * PSReader.addParams puts the current page number (PAGE_NUM) on the page-scoped actions: they
     * act on the page being shown and carry no page number of their own.
     */
    public enum ActionName {
        NOT_SUPPORTED,
        BLOCK_FURTHER_ACTIONS,
        ADD_BOOKMARK,                       // page-scoped
        REMOVE_BOOKMARK,                    // page-scoped
        OPEN_BOOKMARK,
        DOWNLOAD_PAGE,                      // page-scoped
        DELETE_PAGE,                        // page-scoped
        LONG_PRESS_BOOKMARK,
        REMOVE_ALL_BOOKMARKS,
        REMOVE_ALL_BOOKMARKS_FOR_EDITION,
        DOWNLOAD_EDITION,
        SHARE_EDITION,
        GOTOPAGE,
        GOTOINDEX,
        OPEN_FIRST_PAGE,
        OPEN_FINAL_PAGE,
        OPEN_POPUP,
        OPEN_MEDIA_OBJ,
        OPEN_URI,
        OPEN_EMAIL,
        OPEN_CUSTOM_VIEW,
        TOGGLE_FIT_TO_WIDTH,
        TOGGLE_NAVBAR_VISIBILITY,
        TOGGLE_PAGEBROWSER,
        TOGGLE_TTS_DIALOG,
        FONT_ADJUSTER,
        SECTION_SELECTED,
        PDF_TAPPED,
        PDF_PINCH_TO_ZOOM,
        TEXT_SIZE_CHANGED,
        PRINT_PAGE,                         // page-scoped
        SHARE_PAGE,                         // page-scoped
        TTS_SPEAK,
        TTS_STOP,
        TTS_TOGGLE_PLAY,
        TTS_TOGGLE_VISIBILITY,
        OPEN_NEXT_PAGE,                     // page-scoped (the page being left)
        OPEN_PREVIOUS_PAGE,                 // page-scoped (the page being left)
        TTS_SEEKBAR_CHANGED,
        TTS_ICONCHANGE,
        TTS_PLAY_COMPLETES,
        TTS_SAVED,
        TTS_REMOVED,
        TTS_DIALOG_VISIBILITY_CHANGED,
        FONT_ADJUSTER_VISIBILITY_CHANGED,
        PAGEBROWSER_VISBILITY_CHANGED,
        PAGE_CHANGED,
        EDITION_LOADED,
        EDITION_OPENED,
        EDITION_CLOSED,
        ORIENTATION_CHANGED,
        // System events: no config name, PSActionManager maps them to the user action behind them.
        DOWNLOAD_EDITION_STARTED(""),
        DOWNLOAD_EDITION_FINISHED(""),
        DOWNLOAD_EDITION_FAILED(""),
        DELETED_EDITION(""),
        BOOKMARK_ADDED(""),
        BOOKMARK_REMOVED(""),
        PAGE_SAVED(""),
        PAGE_DELETED(""),
        UPDATED_FIT_TO_WIDTH("");

        private final String mConfigName;

        ActionName() {
            mConfigName = toLowerCamel(name());
        }

        ActionName(String configName) {
            mConfigName = configName;
        }

        /**
         * The lower-camel name used in configuration (ADD_BOOKMARK gives "addBookmark"), or "" for
         * system events.
         */
        public String getConfigName() {
            return mConfigName;
        }

        private static String toLowerCamel(String name) {
            StringBuilder builder = new StringBuilder();
            for (String part : name.toLowerCase(Locale.US).split("_")) {
                if (part.isEmpty()) continue;
                builder.append(builder.length() == 0 ? part
                        : Character.toUpperCase(part.charAt(0)) + part.substring(1));
            }
            return builder.toString();
        }
    }

    /**
     * Parameter keys, with the value type each carries.
     */
    public enum ActionParam {
        // String
        BOOKMARK, CUSTOM_VIEW, EDITION_GUID, EDITION_NAME, EMAIL, MIME_TYPE, PAGE_GUID, PAGE_NUM_LABEL,
        PAGE_TYPE, POPUP_ID, PUBLICATION_GUID, TTS_SPEECH, URI,
        // Boolean
        FIT_TO_WIDTH, FLAG, IS_BOOKMARKED, IS_DOWNLOADED, IS_FIRSTPAGE, IS_LASTPAGE, TTS_BOOLEAN,
        // PSConfigItemState.ITEM_STATE (STATE is a Boolean for BLOCK_FURTHER_ACTIONS)
        IS_BOOKMARKED_STATE, IS_DOWNLOADED_STATE, IS_FIRSTPAGE_STATE, IS_LASTPAGE_STATE, STATE,
        // Integer
        ORIENTATION, PAGE_INDEX, PAGE_NUM, TAB_NUM, TTS_SEEK_VALUE, VISIBILITY,
        // PageCollection
        EDITION,
        // MediaObject
        MEDIA_OBJECT,
        // TTSData
        TTS_DATA
    }

    private ActionName mName;
    private String mOrigin;
    private HashMap<ActionParam, Object> mParams;
    private boolean mForceNotify;

    public Action() {
    }

    public Action(ActionName name, String origin) {
        mName = name;
        mOrigin = origin;
    }

    public Action(ActionName name, String origin, ActionParam param, Object value) {
        this(name, origin);
        addParam(param, value);
    }

    public ActionName getName() {
        return mName;
    }

    public void setName(ActionName name) {
        mName = name;
    }

    public String getOrigin() {
        return mOrigin;
    }

    /**
     * The map itself, not a copy; null when no parameter was ever added.
     */
    public HashMap<ActionParam, Object> getParams() {
        return mParams;
    }

    public void setParams(HashMap<ActionParam, Object> params) {
        mParams = params;
    }

    public void addParam(ActionParam param, Object value) {
        if (mParams == null) {
            mParams = new HashMap<>();
        }
        mParams.put(param, value);
    }

    public Object getParam(ActionParam param) {
        return mParams != null ? mParams.get(param) : null;
    }

    /**
     * When true, the action reaches observers even while they are disabled.
     */
    public boolean isForceNotify() {
        return mForceNotify;
    }

    public void setForceNotify(boolean forceNotify) {
        mForceNotify = forceNotify;
    }
}
