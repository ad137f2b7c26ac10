/*
 * Routes reader SDK actions to toolbar, footer, font-panel and text-to-speech updates, and
 * forwards reader events to the plugin layer through ReaderPluginLauncher.sendEvent. handleAction
 * is the single entry point and switches on the action name. Most branches either build an
 * ActionStateHolder that onStateChanged turns into toolbar button states, or convert page params
 * into a string map with onPageChanged for a plugin event. The visibility of the page browser and
 * of both dialogs is kept in fields and read back when button states are computed, so those fields
 * have to be set before the states are refreshed. Text-to-speech uses a TTSPlayer and a
 * per-popup-page TTSData cache; the view and player callbacks start or stop playback and announce
 * each change as a new action through the reader manager's action manager.
 */
package com.sollario.feedapp.views.actions;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.sollario.downloads.cache.BufferedDiskBasedCache;
import com.sollario.feedapp.R;
import com.sollario.feedapp.ReaderPluginLauncher;
import com.sollario.feedapp.metering.MeteringSingleton;
import com.sollario.feedapp.metering.UserMetering;
import com.sollario.feedapp.views.CustomToolbar;
import com.sollario.feedapp.views.NavigationFooterView;
import com.sollario.feedapp.webview;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.action.IActionListener;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.fontadjuster.FontAdjusterView;
import com.sollario.reader_sdk.component.object.config.PSConfigItemState.ITEM_STATE;
import com.sollario.reader_sdk.component.object.content.BaseContent;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.component.object.content.PopupContentObject;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.object.content.ReaderSection;
import com.sollario.reader_sdk.component.object.misc.ActionStateHolder;
import com.sollario.reader_sdk.component.preferences.ReaderPreferences;
import com.sollario.reader_sdk.component.text_to_speech.PSTextToSpeechView;
import com.sollario.reader_sdk.component.text_to_speech.TTSData;
import com.sollario.reader_sdk.component.text_to_speech.TTSDataParser;
import com.sollario.reader_sdk.component.text_to_speech.TTSPlayer;
import com.sollario.reader_sdk.component.threading.PSThreadManager;
import com.sollario.reader_sdk.fragment.page.popup.PopupPageFragment;
import com.sollario.reader_sdk.fragment.reader.IReader;
import com.sollario.reader_sdk.util.PSUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to reader actions and to text-to-speech view and player callbacks for one reader screen,
 * and works on the views, fragment and manager passed to its constructor.
 */
public class ActionHelper implements IActionListener, PSTextToSpeechView.ITextToSpeechCallback, TTSPlayer.TTSPlayerCallback {
    private static final String TAG = "FlutterReaderActivity";
    /**
     * Track whether the text-size and text-to-speech dialogs are open. Only the visibility-change
     * handlers set them, and onStateChanged reads them to pick the TextSize and TextToSpeech
     * button states.
     */
    private boolean isFontAdjusterDialogVisible, isTTSDialogVisible;
    /**
     * Toolbar button descriptors keyed by name. The code looks up PageBrowser, Bookmark, TextSize,
     * DoublePage and TextToSpeech, and a missing key makes the descriptor lookup throw a
     * NullPointerException.
     */
    private Map<String, ReaderActions> toolbarActions;
    private FontAdjusterView mFontAdjuster;
    private CustomToolbar mToolbar;
    private NavigationFooterView navigationFooterView;
    private IReader mReaderFragment;
    private AppCompatActivity mActivity;
    /**
     * True while the page browser is shown, as last reported by a page-browser visibility action.
     * TOGGLE_PAGEBROWSER reads it to decide whether to close or open the browser.
     */
    private boolean isPageBrowserVisible;
    private ReaderManager mReaderManager;
    protected ReaderEdition mCurrentEdition;
    private boolean isPopupPage = false;
    /**
     * Action history shared with the caller. It is only read here, to inspect the entry before the
     * last one when a page changes.
     */
    private LinkedList<Action> mActionStack;
    /**
     * Tracked visibility of the toolbar and footer. Taps and pinch-to-zoom flip it, and a page
     * change clears it when it hides the bars.
     */
    private boolean mNavBarsAreVisible;
    /**
     * Fade duration in milliseconds for every show and hide animation, taken from the platform's
     * long animation time.
     */
    private int mDuration;
    private PSTextToSpeechView mTextToSpeechView;
    private TTSPlayer ttsPlayer;
    /**
     * TTSData per popup page, keyed by the cache filename derived from the page's share link.
     * Paragraphs are parsed once per page, and the play position survives closing the dialog.
     */
    private Map<String, TTSData> ttsDataMap;

    /**
     * Registers this object as the callback of both the text-to-speech view and the player, so
     * paragraph, completion and button events come back to the methods at the end of the class. A
     * null ttsView is accepted and is simply not registered.
     */
    public ActionHelper(AppCompatActivity activity,
                        Map<String, ReaderActions> toolbarActions,
                        FontAdjusterView fontAdjuster,
                        NavigationFooterView navigationFooterView,
                        CustomToolbar toolbar,
                        IReader readerFragment,
                        ReaderManager readerManager,
                        ReaderEdition currentEdition,
                        LinkedList<Action> actionStack,
                        boolean mNavBarsAreVisible,
                        boolean isPopupPage,
                        PSTextToSpeechView ttsView) {
        this.mActivity = activity;
        this.toolbarActions = toolbarActions;
        this.mFontAdjuster = fontAdjuster;
        this.navigationFooterView = navigationFooterView;
        this.mToolbar = toolbar;
        this.mReaderFragment = readerFragment;
        this.mReaderManager = readerManager;
        this.mCurrentEdition = currentEdition;
        this.mActionStack = actionStack;
        this.mNavBarsAreVisible = mNavBarsAreVisible;
        this.isPopupPage = isPopupPage;
        this.mTextToSpeechView = ttsView;
        if (ttsView != null) {
            ttsView.setTextToSpeechCallback(this);
        }
        mDuration = activity.getResources().getInteger(android.R.integer.config_longAnimTime);
        ttsDataMap = new HashMap<>();
        ttsPlayer = new TTSPlayer(activity);
        ttsPlayer.setTtsPlayerCallback(this);
    }

    /**
     * Replaces the fragment used for page groups, page lookups, the page browser and
     * text-to-speech content; only calls made afterwards use the new one.
     */
    public void setReaderFragment(IReader readerFragment) {
        this.mReaderFragment = readerFragment;
    }

    /**
     * Replaces the edition whose name, guid, page count and sections go into plugin events and
     * section lookups.
     */
    public void setCurrentEdition(ReaderEdition currentEdition) {
        this.mCurrentEdition = currentEdition;
    }

    /**
     * Always returns true, so every action counts as consumed. That includes null actions,
     * branches that failed and were caught below, and actions whose params are null. Only
     * PDF_TAPPED and TOGGLE_PAGEBROWSER get an empty params map in place of null; any other action
     * with null params does nothing. Branches that end with break fall through to the tap handling
     * after the switch.
     */
    @Override
    public boolean handleAction(Action action) {
        if (action != null) {
            try {
                Action.ActionName actionName = action.getName();
                HashMap<Action.ActionParam, Object> params = action.getParams();
                // Collects string values for the plugin events sent by the edition-loaded,
                // bookmark and page-browser branches.
                HashMap<String, Object> pluginParams = new HashMap<>();

                if (action.getName() == Action.ActionName.PDF_TAPPED && params == null) {
                    params = new HashMap<>();
                }

                if (action.getName() == Action.ActionName.TOGGLE_PAGEBROWSER && params == null) {
                    params = new HashMap<>();
                }

                // The STATE param replaces DEFAULT only when it is an ITEM_STATE. The result is
                // used by handleSingleAction and by the fit-to-width branch.
                ITEM_STATE state = ITEM_STATE.DEFAULT;
                boolean hasParams = params != null;

                if (hasParams) {
                    Object button_state = params.get(Action.ActionParam.STATE);
                    if (button_state instanceof ITEM_STATE) {
                        state = (ITEM_STATE) button_state;
                    }
                }
                if (params != null) {
                    switch (actionName) {
                        // No work here. The break reaches the nav-bar toggle after the switch, so
                        // a tap on a PDF page shows or hides the bars.
                        case PDF_TAPPED:
                            break;
                        // Delegated to the action manager's not-supported handling. It is skipped
                        // when no reader manager is set, but the action still counts as handled.
                        case NOT_SUPPORTED:
                            //Not supportd actions
                            if(mReaderManager != null)
                                mReaderManager.getActionManager().handleNotSupported(mActivity, action);
                            return true;
                        // Acts only when hideNavbarOnPinchToZoom is set. The tracked flag flips
                        // first. The bars are shown only when the flag is now true and VISIBILITY
                        // is View.VISIBLE; otherwise both are hidden and set GONE. For example,
                        // with bars tracked hidden, VISIBLE shows them, while GONE flips the flag
                        // to true and still hides them.
                        case PDF_PINCH_TO_ZOOM:
                            if (hasParams) {

                                Object visibility = params.get(Action.ActionParam.VISIBILITY);
                                if (visibility instanceof Integer) {
                                    int iVisible = (Integer) visibility;
                                    boolean isVisible = iVisible == View.VISIBLE;

                                    if (ReaderPluginLauncher.hideNavbarOnPinchToZoom) {
                                        mNavBarsAreVisible = !mNavBarsAreVisible;
                                        if (mNavBarsAreVisible && isVisible) {
                                            showNavBar();
                                            showFooterNavBar();
                                        } else {
                                            hideNavBar(true, ReaderPluginLauncher.hideNavbarOnPinchToZoom);
                                            hideFooterNavBar(true, ReaderPluginLauncher.hideNavbarOnPinchToZoom);
                                        }
                                    }
                                }
                            }
                            return true;
                        // Shows or hides both bars directly from the VISIBILITY param without
                        // touching mNavBarsAreVisible, so the next tap toggle still starts from
                        // the earlier tracked value.
                        case TOGGLE_NAVBAR_VISIBILITY:
                            if (hasParams) {
                                Object visibility = params.get(Action.ActionParam.VISIBILITY);
                                if (visibility instanceof Integer) {
                                    int iVisible = (Integer) visibility;
                                    boolean isVisible = iVisible == View.VISIBLE;
                                    Log.e("Niv", " showNavBars " + isVisible);
                                    if (isVisible) {
                                        showNavBar();
                                        showFooterNavBar();
                                    } else {
                                        hideNavBar(true, true);
                                        hideFooterNavBar(true, true);
                                    }
                                }
                            }
                            return true;
                        // Status notifications go through handleSingleAction. It resets the
                        // Bookmark button (active only for BOOKMARK_ADDED) and then applies the
                        // action's own params through onStateChanged.
                        case DOWNLOAD_EDITION_STARTED:
                        case DOWNLOAD_EDITION_FINISHED:
                        case DOWNLOAD_EDITION_FAILED:
                        case DELETED_EDITION:
                        case BOOKMARK_ADDED:
                        case BOOKMARK_REMOVED:
                        case PAGE_SAVED:
                        case PAGE_DELETED:
                        case ORIENTATION_CHANGED:
                            handleSingleAction(action, state);
                            return true;
                        // Builds the bookmark, download, page-edge and fit-to-width button states
                        // for the page the edition opened on, and updates the footer position
                        // along the way.
                        case EDITION_LOADED:
                            ActionStateHolder actionHolder = handleEditionLoaded(action, params);

                            if (actionHolder != null) {
                                onStateChanged(actionHolder.mActions, actionHolder.mStates);
                                // PAGE_NUM is unboxed without a check. If it is missing, the outer
                                // catch ends the branch and no editionLoaded event is sent.
                                int pageNumber = (Integer) params.get(Action.ActionParam.PAGE_NUM);

                                Object editionGuidParam = params.get(Action.ActionParam.EDITION_GUID);
                                if (editionGuidParam instanceof String) {
                                    String editionGUID = (String) editionGuidParam;
                                    // The edition_opened prefs remember each edition guid. With
                                    // pageBrowserOnLaunch set, the page browser opens
                                    // automatically only the first time that edition is loaded.
                                    SharedPreferences prefs = ReaderPreferences.getPrefs("edition_opened");
                                    if (mReaderManager.getConfigManager().getReaderSettings().pageBrowserOnLaunch && !prefs.getBoolean(editionGUID, false)) {
                                        ReaderPreferences.addPref(prefs, editionGUID, true);
                                        mReaderFragment.showPageBrowser(R.id.pageBrowser_container);
                                    }
                                }

                                Log.d(TAG, "Action: " + actionName + " to " + pageNumber);
                            }
                            // Runs even when no holder was built. onPageChanged returns an empty
                            // map when PAGE_NUM is not an Integer or page groups are unavailable,
                            // which leaves only editionName in the event.
                            pluginParams.putAll(onPageChanged(params));
                            pluginParams.put("editionName", mCurrentEdition.getName());
                            ReaderPluginLauncher.sendEvent("editionLoaded", pluginParams);
                            return true;
                        case PAGE_CHANGED:
                            // Stops speech and closes the text-to-speech and font dialogs before
                            // the new page's states are applied, so playback never continues onto
                            // another page.
                            onClose();
                            actionHolder = handlePageChanged(action, params);
                            if (actionHolder != null) {
                                onStateChanged(actionHolder.mActions, actionHolder.mStates);
                                // When the bars are not fixed and are currently shown, a page
                                // change hides them, unless the action before the latest one in
                                // the stack was GOTOPAGE, OPEN_NEXT_PAGE or OPEN_PREVIOUS_PAGE.
                                // With only one entry in the stack there is no previous action, so
                                // the bars are hidden.
                                if (!ReaderPluginLauncher.hasFixNavBars && mNavBarsAreVisible) {
                                    int stackSize = mActionStack.size();
                                    boolean isPrevActionNavigational = false;
                                    if (stackSize > 1) {
                                        Action prevAction = mActionStack.get(stackSize - 2);
                                        if (prevAction != null) {
                                            Action.ActionName prevActionName = prevAction.getName();
                                            switch (prevActionName) {
                                                case GOTOPAGE:
                                                case OPEN_NEXT_PAGE:
                                                case OPEN_PREVIOUS_PAGE:
                                                    isPrevActionNavigational = true;
                                                    break;
                                            }
                                        }
                                    }

                                    // The tracked flag is cleared together with the hide, so the
                                    // next tap shows the bars again.
                                    if (!isPopupPage && !ReaderPluginLauncher.hasFixNavBars && !isPrevActionNavigational) {
                                        mNavBarsAreVisible = false;
                                        hideNavBar(true, true);
                                        navigationFooterView.hide(true, true, mDuration);
                                    }
                                }

                                int pageNumber = (Integer) params.get(Action.ActionParam.PAGE_NUM);
                                Log.d(TAG, "Action: " + actionName + " to " + pageNumber);
                            }
                            return true;
                        // Only reports the button press with the current page details; no page
                        // movement happens here.
                        case OPEN_NEXT_PAGE:
                            ReaderPluginLauncher.sendEvent("nextPageClicked", onPageChanged(params));
                            return true;
                        case OPEN_PREVIOUS_PAGE:
                            ReaderPluginLauncher.sendEvent("previousPageClicked", onPageChanged(params));
                            return true;
                        // Print and share are forwarded as plugin events named print and share,
                        // carrying the page details plus a navigationName equal to the event name.
                        case PRINT_PAGE:
                            onActionClicked("print", params);
                            return true;
                        case SHARE_PAGE:
                            onActionClicked("share", params);
                            return true;
                        case SECTION_SELECTED:
                            ReaderPluginLauncher.sendEvent("sectionClicked", onPageChanged(params));
                            return true;

                        // Removing and adding a bookmark both produce a save event; bookmarkState
                        // is the string true or false, not a boolean.
                        case REMOVE_BOOKMARK:
                            pluginParams.putAll(onPageChanged(params));
                            pluginParams.put("navigationName", "save");
                            pluginParams.put("bookmarkState", "false");
                            ReaderPluginLauncher.sendEvent("save", pluginParams);
                            return true;
                        case ADD_BOOKMARK:
                            pluginParams.putAll(onPageChanged(params));
                            pluginParams.put("navigationName", "save");
                            pluginParams.put("bookmarkState", "true");
                            ReaderPluginLauncher.sendEvent("save", pluginParams);
                            return true;

                        // Toggles the font panel and announces its new visibility through the
                        // action manager.
                        case FONT_ADJUSTER:
                            handleFontAdjuster(actionName, params);
                            return true;
                        case TOGGLE_TTS_DIALOG:
                            handleTextToSpeech(actionName, params);
                            return true;
                        // Opens the page browser, or closes it through the activity's back
                        // handling when it is already shown. The PageBrowser button switches to
                        // the opposite state at once, without waiting for the visibility action. A
                        // missing PageBrowser entry throws here and the outer catch absorbs it.
                        case TOGGLE_PAGEBROWSER:
                            ReaderActions actions = toolbarActions.get("PageBrowser");
                            ReaderActionState oppositeStateAction = null;
                            if (isPageBrowserVisible) {
                                oppositeStateAction = actions.defaultState;
                                mActivity.onBackPressed();
                            } else {
                                oppositeStateAction = actions.activeState;
                                mReaderFragment.showPageBrowser(R.id.pageBrowser_container);
                            }
                            List<String> names = new ArrayList<>();
                            List<ReaderActionState> states = new ArrayList<>();
                            names.add("PageBrowser");
                            states.add(oppositeStateAction);
                            mToolbar.updateActionView(names, states, true);
                            return true;
                        // FIT_TO_WIDTH true forces ACTIVE. False or missing keeps the STATE param
                        // value, which is DEFAULT when absent.
                        case UPDATED_FIT_TO_WIDTH:
                            if (hasParams) {
                                Object key_fittoview = params.get(Action.ActionParam.FIT_TO_WIDTH);
                                ITEM_STATE update_state = (key_fittoview instanceof Boolean && (Boolean) key_fittoview) ? ITEM_STATE.ACTIVE : state;
                                handleSingleAction(action, update_state);
                            }
                            return true;
                        case TTS_SAVED: {
                            // Copied into a local because params is reassigned above and so cannot
                            // be captured by the lambda. The saveTTS event is posted on the UI
                            // thread with the TTSData serialized to a JSON string by Gson.
                            HashMap<Action.ActionParam, Object> savedParams = params;
                            PSThreadManager.getInstance().submitOnUiThread(() -> {
                                Object ttsDataObj = savedParams.get(Action.ActionParam.TTS_DATA);
                                if (ttsDataObj instanceof TTSData) {
                                    TTSData ttsData = (TTSData) ttsDataObj;
                                    Gson gson = new Gson();
                                    String ttsInfoJson = gson.toJson(ttsData);

                                    HashMap<String, String> ttsDataMap = new HashMap<>();
                                    ttsDataMap.put("ttsData", ttsInfoJson);
                                    ReaderPluginLauncher.sendEvent("saveTTS", ttsDataMap);
                                }
                            });
                            return true;
                        }
                        case TTS_REMOVED: {
                            // Same as the saved case, but sent as removeTTS; nothing is sent when
                            // TTS_DATA is not a TTSData.
                            HashMap<Action.ActionParam, Object> removedParams = params;
                            PSThreadManager.getInstance().submitOnUiThread(() -> {
                                Object ttsDataObj = removedParams.get(Action.ActionParam.TTS_DATA);
                                if (ttsDataObj instanceof TTSData) {
                                    TTSData ttsData = (TTSData) ttsDataObj;
                                    Gson gson = new Gson();
                                    String ttsInfoJson = gson.toJson(ttsData);

                                    HashMap<String, String> ttsDataMap = new HashMap<>();
                                    ttsDataMap.put("ttsData", ttsInfoJson);
                                    ReaderPluginLauncher.sendEvent("removeTTS", ttsDataMap);
                                }
                            });
                            return true;
                        }
                        // Reports the text-to-speech view's visibility to the plugin as a boolean.
                        // action is a method parameter and never reassigned, so the lambda reads
                        // its params directly.
                        case TTS_TOGGLE_VISIBILITY:
                            PSThreadManager.getInstance().submitOnUiThread(() -> {
                                Object visibilityObj = action.getParam(Action.ActionParam.VISIBILITY);
                                if (visibilityObj instanceof Integer) {
                                    Integer visibleFlag = (Integer) visibilityObj;
                                    boolean isVisible = (visibleFlag == View.VISIBLE);

                                    HashMap<String, Boolean> ttsDataMap = new HashMap<>();
                                    ttsDataMap.put("isVisible", isVisible);
                                    ReaderPluginLauncher.sendEvent("toggleTTSDialog", ttsDataMap);
                                }
                            });
                            return true;
                        // Forwards the completion flag that onPageReadComplete attaches.
                        case TTS_PLAY_COMPLETES:
                            PSThreadManager.getInstance().submitOnUiThread(() -> {
                                Object flagObj = action.getParam(Action.ActionParam.FLAG);
                                if (flagObj instanceof Boolean) {
                                    boolean isCompleted = (Boolean) flagObj;

                                    HashMap<String, Boolean> ttsDataMap = new HashMap<>();
                                    ttsDataMap.put("isCompleted", isCompleted);
                                    ReaderPluginLauncher.sendEvent("ttsPlayCompleted", ttsDataMap);
                                }
                            });
                            return true;
                        // Forwards the paragraph index picked on the seek bar, as attached by
                        // onSeekBarChanged.
                        case TTS_SEEKBAR_CHANGED:
                            PSThreadManager.getInstance().submitOnUiThread(() -> {
                                Object seekValueObj = action.getParam(Action.ActionParam.TTS_SEEK_VALUE);
                                if (seekValueObj instanceof Integer) {
                                    Integer seekValue = (Integer) seekValueObj;

                                    HashMap<String, Integer> ttsDataMap = new HashMap<>();
                                    ttsDataMap.put("seekBarIndex", seekValue);
                                    ReaderPluginLauncher.sendEvent("ttsReaderSeekBarChanged", ttsDataMap);
                                }
                            });
                            return true;
                        // Forwards the play or pause flag attached by togglePlayback.
                        case TTS_TOGGLE_PLAY:
                            PSThreadManager.getInstance().submitOnUiThread(() -> {
                                Object isPlayingObj = action.getParam(Action.ActionParam.FLAG);
                                if (isPlayingObj instanceof Boolean) {
                                    boolean isPlaying = (Boolean) isPlayingObj;

                                    HashMap<String, Boolean> ttsDataMap = new HashMap<>();
                                    ttsDataMap.put("isPlaying", isPlaying);
                                    ReaderPluginLauncher.sendEvent("ttsTogglePlay", ttsDataMap);
                                }
                            });
                            return true;
                        // Records the dialog visibility and refreshes the TextToSpeech and
                        // TextSize buttons from it.
                        case TTS_DIALOG_VISIBILITY_CHANGED:
                            actionHolder = handleTTSDialogVisibilityChange(action, params);
                            if (actionHolder != null) {
                                onStateChanged(actionHolder.mActions, actionHolder.mStates);
                            }
                            return true;
                        case FONT_ADJUSTER_VISIBILITY_CHANGED:
                            actionHolder = handleFontAdjusterDialogVisibilityChange(action, params);
                            if (actionHolder != null) {
                                onStateChanged(actionHolder.mActions, actionHolder.mStates);
                            }
                            return true;
                        // Visibility may arrive as an Integer or as any value whose string form
                        // parses as an int. pageBrowserOpen is sent with the still-empty plugin
                        // map.
                        case PAGEBROWSER_VISBILITY_CHANGED:
                            actionHolder = handlePageBrowserVisibilityChange(action, params);
                            if (actionHolder != null) {
                                onStateChanged(actionHolder.mActions, actionHolder.mStates);
                            }
                            Object pageBrowserVisibility = params.get(Action.ActionParam.VISIBILITY);
                            if (pageBrowserVisibility != null && Integer.parseInt(pageBrowserVisibility.toString()) == View.VISIBLE) {
                                ReaderPluginLauncher.sendEvent("pageBrowserOpen", pluginParams);
                            }
                            return true;
                        // Only a puzzleWebBrowser view with a non-empty URI opens the in-app web
                        // view activity. Any other custom view reaches the break and so falls
                        // through to the tap toggle.
                        case OPEN_CUSTOM_VIEW:
                            Object viewObj = params.get(Action.ActionParam.CUSTOM_VIEW);
                            if (viewObj instanceof String) {
                                String customView = (String) viewObj;
                                if ("puzzleWebBrowser".equalsIgnoreCase(customView)) {
                                    Object uriObj = params.get(Action.ActionParam.URI);
                                    // TextUtils.isEmpty rejects both null and the empty string; a
                                    // URI that is not a String fails the instanceof test first.
                                    if (uriObj instanceof String && !TextUtils.isEmpty((String) uriObj)) {
                                        String url = (String) uriObj;
                                        Intent intent = new Intent(mActivity, webview.class);
                                        intent.putExtra("url", url);
                                        intent.putExtra("customNavBar", true);
                                        intent.putExtra("webBrowser", true);
                                        mActivity.startActivity(intent);
                                        return true;
                                    }
                                }
                            }
                            break;
                        // Any other action name is accepted without any effect.
                        default:
                            return true;
                    }

                    // Reached for page taps and unhandled custom views: toggle the nav bars
                    if (!isPopupPage && !ReaderPluginLauncher.hasFixNavBars) {
                        // Popup pages and fixed bars never toggle. Otherwise each tap flips the
                        // tracked flag and animates the toolbar and footer together, with GONE
                        // used when hiding.
                        mNavBarsAreVisible = !mNavBarsAreVisible;
                        if (mNavBarsAreVisible) {
                            showNavBar();
                            navigationFooterView.show(mDuration);
                        } else {
                            hideNavBar(true, true);
                            navigationFooterView.hide(true, true, mDuration);
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception in a branch is only printed; the method still returns true.
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Does nothing unless the footer is VISIBLE. With animate set, alpha fades to 0 and visibility
     * changes only when the fade ends, so the view keeps its place during the animation. setGone
     * chooses GONE, which frees the space, over INVISIBLE. Alpha stays at 0 afterwards, which is
     * why showFooterNavBar also checks alpha.
     */
    protected void hideFooterNavBar(boolean animate, boolean setGone) {
        try {
            if (navigationFooterView != null && navigationFooterView.getVisibility() == View.VISIBLE) {
                if (animate) {
                    navigationFooterView.animate().alpha(0f).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            try {
                                navigationFooterView.setVisibility(setGone ? View.GONE : View.INVISIBLE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).setDuration(mDuration).start();
                } else {
                    navigationFooterView.setVisibility(setGone ? View.GONE : View.INVISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fades the footer back to full alpha over mDuration. Unlike the hide path there is no instant
     * variant, so every show animates.
     */
    protected void showFooterNavBar() {
        try {
            if (navigationFooterView != null && (navigationFooterView.getVisibility() != View.VISIBLE
                    || navigationFooterView.getAlpha() < 1f)) {
                // Made VISIBLE when the fade-in starts, so the alpha change from 0 to 1 can be
                // seen. Nothing happens when the footer is already VISIBLE and not fading out.
                navigationFooterView.animate().alpha(1f).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        try {
                            navigationFooterView.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).setDuration(mDuration).start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when params are empty or no reader fragment is set. Otherwise it returns a
     * holder even if the page-change part produced nothing. The page-change actions come first,
     * then a TOGGLE_FIT_TO_WIDTH action when FIT_TO_WIDTH is a Boolean, paired with ACTIVE for
     * true and DEFAULT for false.
     */
    protected ActionStateHolder handleEditionLoaded(Action action, HashMap<Action.ActionParam, Object> params) {
        try {
            if (params != null && params.size() > 0 && mReaderFragment != null) {
                ArrayList<Action> actions = new ArrayList<>();
                ArrayList<ITEM_STATE> status = new ArrayList<>();
                // Also moves the footer to the loaded page, since handlePageChanged calls
                // updateFooterView.
                ActionStateHolder holder = handlePageChanged(action, params);
                if (holder != null) {
                    actions = holder.mActions;
                    status = holder.mStates;
                }
                if (action.getParam(Action.ActionParam.FIT_TO_WIDTH) != null) {
                    Object key_fittoview = action.getParam(Action.ActionParam.FIT_TO_WIDTH);
                    if (key_fittoview instanceof Boolean) {
                        boolean isFitToWidth = (boolean) key_fittoview;
                        Action fitToWidthAction = new Action(Action.ActionName.TOGGLE_FIT_TO_WIDTH, TAG);
                        fitToWidthAction.addParam(Action.ActionParam.FIT_TO_WIDTH, isFitToWidth);
                        actions.add(fitToWidthAction);
                        status.add(isFitToWidth ? ITEM_STATE.ACTIVE : ITEM_STATE.DEFAULT);
                    }
                }
                holder = new ActionStateHolder();
                holder.mActions = actions;
                holder.mStates = status;
                return holder;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds the string params shared by page-related plugin events, and runs page metering as a
     * side effect. Returns an empty map unless PAGE_NUM is an Integer and page groups are
     * available. All values are strings, so numbers are converted by concatenation.
     */
    HashMap<String, String> onPageChanged(HashMap<Action.ActionParam, Object> params) {
        HashMap<String, String> pluginParams = new HashMap<>();

        Object pageNumber = params.get(Action.ActionParam.PAGE_NUM);

        if (pageNumber instanceof Integer &&
                mReaderFragment != null &&
                mReaderFragment.getPageGroups() != null) {

            JSONObject jsonObj = new JSONObject();

            int currentPageNum = (int) pageNumber;
            // The display string is looked up by the index of the page group that contains this
            // page number, so it can name more than one page.
            int currentPageIndex = mReaderFragment.getPageGroups().getIndexForPnum(currentPageNum);

            String currentPageNumberStr = mReaderFragment.getPageNumberString(currentPageIndex);

            pluginParams.put("editionDate", mCurrentEdition.getName());
            pluginParams.put("pageNumber", currentPageNum + "");
            pluginParams.put("totalPageCount", mCurrentEdition.getPageCount() + "");
            // The section name comes from getSectionByPageNumber and is empty when no section
            // covers the page.
            pluginParams.put("pageSection", getSectionByPageNumber(currentPageNum));
            pluginParams.put("editionguid", mCurrentEdition.getEditionGuid());

            if (!TextUtils.isEmpty(currentPageNumberStr)) {

                JSONArray pagesViewed = new JSONArray();

                // Example: "4 & 5" loses its spaces to become "4&5" and adds 4 and 5, while "7"
                // adds just 7. A part that is not a plain integer makes parseInt throw out of this
                // method, because this parse sits outside the try blocks.
                if (currentPageNumberStr.contains("&")) {
                    String[] pagesList = currentPageNumberStr.replace(" ", "").split("&");
                    for (String page : pagesList) {
                        pagesViewed.put(Integer.parseInt(page));
                    }
                } else {
                    pagesViewed.put(Integer.parseInt(currentPageNumberStr));
                }
                try {
                    jsonObj.put("editionguid", mCurrentEdition.getEditionGuid());
                    jsonObj.put("pagesViewed", pagesViewed);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            try {
                Log.d("MyActivity", String.valueOf(UserMetering.hasMetering));
                Log.d("MyActivity", String.valueOf(MeteringSingleton.getInstance().getMapLength()));

                // There are three outcomes. With maxPageCount 0 and metering present but not
                // enabled, checkAccess receives the edition guid and pagesViewed. With a non-zero
                // maxPageCount and metering not enabled, the activity finishes once
                // exceedsMaxPageCount reports the limit passed for this page. When meteringEnabled
                // is true, nothing is checked here. jsonObj is still empty when the page string
                // was empty.
                if (UserMetering.maxPageCount == 0 || UserMetering.meteringEnabled) {
                    if (UserMetering.hasMetering && !UserMetering.meteringEnabled) {
                        UserMetering.checkAccess(jsonObj, mActivity);
                    }
                } else {
                    if (UserMetering.exceedsMaxPageCount(UserMetering.maxPageCount, currentPageNum)) {
                        UserMetering.hasExceded = true;
                        mActivity.finish();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return pluginParams;
    }

    /**
     * Toggles the font panel by its own hidden state. Opening it first closes the text-to-speech
     * view, so the two panels are not open together, and each change is announced as
     * FONT_ADJUSTER_VISIBILITY_CHANGED.
     */
    protected void handleFontAdjuster(Action.ActionName name, HashMap<Action.ActionParam, Object> params) {
        try {
            if (mFontAdjuster != null) {
                if (mFontAdjuster.isHidden()) {
                    hideTTSView();
                    mFontAdjuster.showFontAdjuster();

                    handleFontAdjusterDialogAction(View.VISIBLE);
                } else {
                    mFontAdjuster.hideFontAdjuster();

                    handleFontAdjusterDialogAction(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the section name for the specified page number
     */
    String getSectionByPageNumber(int pageNumber) {
        try {
            // The check goes in list order: each section covers from its start page up to, but not
            // including, the next section's start, and the last one runs to Integer.MAX_VALUE.
            // Example with starts 1, 5 and 9: page 7 fails 7 < 5 for the first section and then
            // matches the second; page 20 matches the third. Page 0 matches none, and the empty
            // string is returned, as it is when there are no sections or an exception occurs.
            List<ReaderSection> sectionList = mCurrentEdition.getSections();
            if (sectionList != null && !sectionList.isEmpty()) {
                for (int i = 0; i < sectionList.size(); i++) {
                    int currentSectionPgStart = sectionList.get(i).startPage;
                    int nextSectionPgStart = 0;
                    if (i + 1 < sectionList.size()) {
                        nextSectionPgStart = sectionList.get(i + 1).startPage;
                    } else {
                        nextSectionPgStart = Integer.MAX_VALUE;
                    }
                    if (pageNumber >= currentSectionPgStart && pageNumber < nextSectionPgStart) {
                        return sectionList.get(i).name;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Updates the Bookmark button from the action name, then passes the single action and state to
     * onStateChanged, which derives further buttons from the action's params. A failure is
     * reported through onContentException, which shows it only in debug builds.
     */
    protected void handleSingleAction(Action action, ITEM_STATE state) {
        try {
            ArrayList<Action> actions = new ArrayList<>();
            ArrayList<ITEM_STATE> status = new ArrayList<>();
            actions.add(action);
            status.add(state);
            // Runs before onStateChanged, so a Bookmark entry derived from IS_BOOKMARKED in the
            // same action is pushed to the toolbar after this one.
            refreshToolbar(action, state);

            onStateChanged(actions, status);
            Log.d(TAG, "Action: " + action);
        } catch (Exception e) {
            e.printStackTrace();
            onContentException(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    /**
     * Only the Bookmark button is touched. BOOKMARK_ADDED makes it active, and every other name
     * routed here, including the download, delete and orientation actions, makes it default.
     */
    private void refreshToolbar(Action action, ITEM_STATE state) {
        boolean isAdded;

        switch (action.getName()) {
            case BOOKMARK_ADDED:
                isAdded = true;
                break;
            default:
                isAdded = false;
                break;
        }

        List<String> names = new ArrayList<>();
        List<ReaderActionState> states = new ArrayList<>();
        String actionName = "Bookmark";
        ReaderActionState readerActionState = getActionState(actionName, isAdded);

        names.add(actionName);
        states.add(readerActionState);
        mToolbar.updateActionView(names, states, true);
    }

    private void refreshFontResize(boolean state) {
        List<String> names = new ArrayList<>();
        List<ReaderActionState> states = new ArrayList<>();

        String actionName = "TextSize";
        ReaderActionState readerActionState = getActionState(actionName, state);

        names.add(actionName);
        states.add(readerActionState);

        mToolbar.updateActionView(names, states, true);
    }

    /**
     * The status list only has to be non-empty; button states come from each action's params and
     * the stored dialog flags, not from the status values. All entries are collected and pushed to
     * the toolbar in one update. A name can therefore appear more than once when several actions
     * carry the same param, as the actions built by handlePageChanged do.
     */
    public void onStateChanged(ArrayList<Action> actions, ArrayList<ITEM_STATE> status) {
        if (actions.size() > 0 && status.size() > 0) {
            List<String> names = new ArrayList<>();
            List<ReaderActionState> states = new ArrayList<>();
            for (int i = 0; i < actions.size(); i++) {
                Action action = actions.get(i);

                // IS_BOOKMARKED true picks the active Bookmark descriptor, and false picks the
                // default one.
                if (action.getParam(Action.ActionParam.IS_BOOKMARKED) != null) {
                    Object key_isBookmarked = action.getParam(Action.ActionParam.IS_BOOKMARKED);
                    if (key_isBookmarked instanceof Boolean) {
                        boolean isBookmarked = (boolean) key_isBookmarked;
                        String actionName = "Bookmark";
                        ReaderActionState readerActionState = getActionState(actionName, isBookmarked);

                        names.add(actionName);
                        states.add(readerActionState);
                    }
                }
                // DoublePage is inverted: FIT_TO_WIDTH true gives its default descriptor, and
                // false gives its active one.
                if (action.getParam(Action.ActionParam.FIT_TO_WIDTH) != null) {
                    Object key_isFitToWidth = action.getParam(Action.ActionParam.FIT_TO_WIDTH);
                    if (key_isFitToWidth instanceof Boolean) {
                        boolean isFitToWidth = (boolean) key_isFitToWidth;
                        String actionName = "DoublePage";
                        ReaderActionState readerActionState = getFitToWidthActionState(actionName, !isFitToWidth);

                        names.add(actionName);
                        states.add(readerActionState);
                    }
                }
                // Any VISIBILITY param refreshes both TextToSpeech and TextSize from the stored
                // dialog flags, whichever dialog the action was about. The visibility-change
                // handlers therefore set those flags before their holder reaches this method.
                if (action.getParam(Action.ActionParam.VISIBILITY) != null) {
                    String actionName = "TextToSpeech";
                    ReaderActionState readerActionState = getActionState(actionName, isTTSDialogVisible);

                    names.add(actionName);
                    states.add(readerActionState);
                }
                if (action.getParam(Action.ActionParam.VISIBILITY) != null) {
                    String actionName = "TextSize";
                    ReaderActionState readerActionState = getActionState(actionName, isFontAdjusterDialogVisible);

                    names.add(actionName);
                    states.add(readerActionState);
                }
                // Footer buttons are refreshed only when the action carries a first-page or
                // last-page flag. A missing one of the two counts as false.
                if (navigationFooterView != null &&
                        (action.getParam(Action.ActionParam.IS_FIRSTPAGE) != null
                                || action.getParam(Action.ActionParam.IS_LASTPAGE) != null)) {
                    refreshFooterView(action);
                }
            }
            if (mToolbar != null) {
                mToolbar.updateActionView(names, states, true);
            }
        }
    }

    /**
     * Mirrors showFooterNavBar for the toolbar: visibility becomes VISIBLE when the fade to full
     * alpha starts, so the fade is seen.
     */
    protected void showNavBar() {
        try {
            // A toolbar still fading out (visible, alpha below 1) is shown again too.
            if (mToolbar != null &&
                    (mToolbar.getVisibility() != View.VISIBLE || mToolbar.getAlpha() < 1f)) {
                mToolbar.animate().alpha(1f).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        try {
                            if (mToolbar != null)
                                mToolbar.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).setDuration(mDuration).start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as hideFooterNavBar but for the toolbar. Only a VISIBLE toolbar is hidden, either at
     * once or after the fade to alpha 0, with setGone choosing GONE over INVISIBLE.
     */
    protected void hideNavBar(boolean animate, boolean setGone) {
        try {
            if (mToolbar != null && mToolbar.getVisibility() == View.VISIBLE) {
                if (animate) {
                    mToolbar.animate().alpha(0f).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            try {
                                mToolbar.setVisibility(setGone ? View.GONE : View.INVISIBLE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).setDuration(mDuration).start();
                } else {
                    mToolbar.setVisibility(setGone ? View.GONE : View.INVISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes both page-edge flags to the footer. For example, IS_FIRSTPAGE true with IS_LASTPAGE
     * absent reads as first page and not last page.
     */
    private void refreshFooterView(Action action) {
        boolean isFirstPage, isLastPage;

        isFirstPage = getBooleanActionValue(action, Action.ActionParam.IS_FIRSTPAGE);
        isLastPage = getBooleanActionValue(action, Action.ActionParam.IS_LASTPAGE);

        navigationFooterView.updateNavigationButtons(isFirstPage, isLastPage);
    }

    /**
     * Maps a button name and an on/off flag to its active or default descriptor; the name must be
     * present in toolbarActions.
     */
    private ReaderActionState getActionState(String actionName, boolean state) {
        ReaderActions readerAction = this.toolbarActions.get(actionName);
        return state ? readerAction.activeState : readerAction.defaultState;
    }

    /**
     * Same lookup as getActionState; its caller passes the inverted fit-to-width flag.
     */
    private ReaderActionState getFitToWidthActionState(String actionName, boolean state) {
        ReaderActions readerAction = this.toolbarActions.get(actionName);
        return state ? readerAction.activeState : readerAction.defaultState;
    }

    /**
     * The event name doubles as navigationName, so a share event carries navigationName share
     * alongside the page details. Failures are printed and no event is sent.
     */
    void onActionClicked(String navigationAction, HashMap<Action.ActionParam, Object> params) {
        try {
            HashMap<String, String> pluginParams = new HashMap<>();

            pluginParams.putAll(onPageChanged(params));
            pluginParams.put("navigationName", navigationAction);

            ReaderPluginLauncher.sendEvent(navigationAction, pluginParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns null unless PAGE_NUM is an Integer. Otherwise it returns ADD_BOOKMARK and
     * DOWNLOAD_PAGE actions, plus OPEN_PREVIOUS_PAGE and OPEN_NEXT_PAGE when the first-page and
     * last-page state params exist. Each action carries the incoming params and is paired with its
     * matching state param. It also moves the footer to the page.
     */
    protected ActionStateHolder handlePageChanged(Action action, HashMap<Action.ActionParam, Object> params) {
        if (params != null) {
            try {
                //1. Set bookmark button state
                //2. First Page -> disable/enable
                //3. Last Page -> disable/enable
                //4. And any other related add on's
                Object key_pageNum = params.get(Action.ActionParam.PAGE_NUM);
                if (key_pageNum instanceof Integer) {
                    int pageNum = (Integer) key_pageNum;
                    ArrayList<Action> actions = new ArrayList<>();
                    ArrayList<ITEM_STATE> status = new ArrayList<>();

                    Action bookmarkAction = new Action(Action.ActionName.ADD_BOOKMARK, action.getOrigin());
                    bookmarkAction.setParams(action.getParams());

                    // A missing state param puts null into the status list. A value that is not an
                    // ITEM_STATE throws a ClassCastException, which is caught below, and the
                    // method returns null.
                    ITEM_STATE bookmarkState = (ITEM_STATE) action.getParam(Action.ActionParam.IS_BOOKMARKED_STATE);
                    actions.add(bookmarkAction);
                    status.add(bookmarkState);

                    Action downloadAction = new Action(Action.ActionName.DOWNLOAD_PAGE, action.getOrigin());
                    downloadAction.setParams(action.getParams());

                    ITEM_STATE downloadState = (ITEM_STATE) action.getParam(Action.ActionParam.IS_DOWNLOADED_STATE);
                    actions.add(downloadAction);
                    status.add(downloadState);

                    // The previous-page and next-page entries are added only when their state
                    // param exists, so a missing one leaves that button as it was.
                    if (action.getParam(Action.ActionParam.IS_FIRSTPAGE_STATE) != null) {
                        Action prevPageAction = new Action(Action.ActionName.OPEN_PREVIOUS_PAGE, action.getOrigin());
                        prevPageAction.setParams(action.getParams());

                        ITEM_STATE firstPageState = (ITEM_STATE) action.getParam(Action.ActionParam.IS_FIRSTPAGE_STATE);
                        actions.add(prevPageAction);
                        status.add(firstPageState);
                    }
                    if (action.getParam(Action.ActionParam.IS_LASTPAGE_STATE) != null) {
                        Action nextPageAction = new Action(Action.ActionName.OPEN_NEXT_PAGE, action.getOrigin());
                        nextPageAction.setParams(action.getParams());

                        ITEM_STATE lastPageState = (ITEM_STATE) action.getParam(Action.ActionParam.IS_LASTPAGE_STATE);
                        actions.add(nextPageAction);
                        status.add(lastPageState);
                    }

                    ActionStateHolder holder = new ActionStateHolder();
                    holder.mActions = actions;
                    holder.mStates = status;
                    // Runs after the holder is built, so a failure in the footer update still
                    // makes the whole method return null.
                    updateFooterView(params);
                    return holder;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Records the page-browser visibility and returns the button states to apply. On VISIBLE the
     * footer is hidden and TOGGLE_PAGEBROWSER becomes ACTIVE. Otherwise the footer comes back, the
     * current page's bookmark, download and edge states are rebuilt through handlePageChanged, and
     * TOGGLE_PAGEBROWSER follows in DEFAULT. Returns null when VISIBILITY is missing or not an
     * Integer.
     */
    protected ActionStateHolder handlePageBrowserVisibilityChange(Action action, HashMap<Action.ActionParam, Object> params) {
        try {
            if (params != null && params.size() > 0) {
                Object key_PageBrowser_state = params.get(Action.ActionParam.VISIBILITY);

                if (key_PageBrowser_state instanceof Integer) {
                    int iVisible = (Integer) key_PageBrowser_state;

                    ArrayList<Action> actions = new ArrayList<>();
                    ArrayList<ITEM_STATE> status = new ArrayList<>();
                    ITEM_STATE state = ITEM_STATE.DEFAULT;
                    if (iVisible == View.VISIBLE) {
                        isPageBrowserVisible = true;
                        navigationFooterView.hide(true, false, mDuration);
                        state = ITEM_STATE.ACTIVE;
                    } else {
                        isPageBrowserVisible = false;
                        navigationFooterView.show(mDuration);
                        // Only a BaseReaderPage yields page states; for any other content the
                        // result holds just the toggle action.
                        BaseContent currentPage = mReaderFragment.getCurrentPage();
                        if (currentPage instanceof BaseReaderPage) {
                            BaseReaderPage page = (BaseReaderPage) currentPage;

                            // A synthetic PAGE_CHANGED action with the current page number and
                            // bookmark flag lets handlePageChanged produce the usual page states.
                            Action pageChangedAction = new Action(Action.ActionName.PAGE_CHANGED, TAG);
                            pageChangedAction.setParams(action.getParams());
                            pageChangedAction.addParam(Action.ActionParam.PAGE_NUM, page.getPageNum());

                            boolean isBookmarked = page.isBookmarked();
                            pageChangedAction.addParam(Action.ActionParam.IS_BOOKMARKED, isBookmarked);

                            ITEM_STATE bookmarkState = isBookmarked ? ITEM_STATE.ACTIVE : ITEM_STATE.DEFAULT;
                            action.addParam(Action.ActionParam.IS_BOOKMARKED_STATE, bookmarkState);

                            boolean isDownloaded = page.isDownloaded();
                            action.addParam(Action.ActionParam.IS_DOWNLOADED, isDownloaded);

                            ITEM_STATE downloadState = isDownloaded ? ITEM_STATE.ACTIVE : ITEM_STATE.DEFAULT;
                            action.addParam(Action.ActionParam.IS_DOWNLOADED_STATE, downloadState);

                            ActionStateHolder holder = handlePageChanged(pageChangedAction, pageChangedAction.getParams());
                            if (holder != null) {
                                actions = holder.mActions;
                                status = holder.mStates;
                            }
                        }
                    }
                    // Appended last, after any page states, with the ACTIVE or DEFAULT state
                    // chosen above.
                    Action toggleAction = new Action(Action.ActionName.TOGGLE_PAGEBROWSER, action.getOrigin());
                    actions.add(toggleAction);
                    status.add(state);

                    ActionStateHolder holder = new ActionStateHolder();
                    holder.mActions = actions;
                    holder.mStates = status;
                    return holder;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Converts the page number to its page-group index, which is what the footer is given.
     * PAGE_NUM must be an Integer, which handlePageChanged checks before calling.
     */
    private void updateFooterView(HashMap<Action.ActionParam, Object> params) {
        Object key_pagenum = params.get(Action.ActionParam.PAGE_NUM);
        int pageIndex = mReaderFragment.getPageGroups().getIndexForPnum((Integer) key_pagenum);
        navigationFooterView.onPageChange(pageIndex);
    }

    /**
     * Returns false for a param that is missing or not a Boolean.
     */
    private boolean getBooleanActionValue(Action action, Action.ActionParam actionParam) {
        if (action.getParam(actionParam) != null) {
            Object key_value = action.getParam(actionParam);
            if (key_value instanceof Boolean) {
                return ((Boolean) key_value).booleanValue();
            }
        }
        return false;
    }

    /**
     * Does nothing outside debug builds. For Reason.EXCEPTION with an inner exception, the message
     * is the inner exception's message. Otherwise it is the exception's own message, or the reason
     * name when that message is null. The text is prefixed with the source and a line break, then
     * logged and shown as a toast.
     */
    public void onContentException(ContentException e) {
        Exception iex = e.getInternalException();
        try {
            if (PSUtils.isDebug()) {

                String msg;
                ContentException.Reason reason = e.getReason();

                if (reason == ContentException.Reason.EXCEPTION && iex != null)
                {
                    msg = iex.getMessage();
                }
                else
                {
                    msg = e.getMessage() != null ? e.getMessage() : e.getReason().name();
                }
                msg = "Source: " + e.getSource() + System.lineSeparator() + msg;

                Log.w(TAG,msg);

                if(iex != null)
                    iex.printStackTrace();

                PSUtils.displayToast(mActivity, msg);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Opens the text-to-speech view when it is hidden, and closes it through onClose otherwise.
     * With TTSData for the current popup page, the player is initialised with its paragraphs and
     * the saved-audio mark is set. The font panel is then closed and both visibility actions are
     * announced. Without data the view stays open with its initial values and nothing is
     * announced.
     */
    protected void handleTextToSpeech(Action.ActionName name, HashMap<Action.ActionParam, Object> params) {
        try {
            if (mTextToSpeechView != null) {
                if (mTextToSpeechView.isHidden()) {
                    // Shown first with fixed values, which are replaced below once data is found.
                    mTextToSpeechView.showTTS(10, 0);

                    TTSData data = getTTsData();
                    if (data != null) {
                        // The status returned by initTTS is what the view shows next, together
                        // with the cached play index, so a reopened dialog resumes at the last
                        // paragraph.
                        int status = ttsPlayer.initTTS(data.getGuid(), data.getParagraphs());
                        mTextToSpeechView.showTTS(status, data.getPlayIndex());
                        // The mark reflects whether the TTS manager has audio stored for this
                        // guid.
                        boolean isTTsBookmarked = mReaderManager.getTTSManager().isTTSAudioSaved(data.getGuid());
                        mTextToSpeechView.setBookMarked(isTTsBookmarked);

                        hideFontAdjusterView();
                        handleTTSDialogAction(View.VISIBLE);
                        handleTTSToggleVisibleAction(View.VISIBLE);
                    }
                } else {
                    mTextToSpeechView.hideTTS();
                    onClose();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Announces the font panel's visibility as FONT_ADJUSTER_VISIBILITY_CHANGED. When that action
     * reaches handleAction, its branch stores the flag and refreshes the buttons.
     */
    private void handleFontAdjusterDialogAction(int visibility) {
        Action action = new Action(Action.ActionName.FONT_ADJUSTER_VISIBILITY_CHANGED, TAG);
        action.addParam(Action.ActionParam.VISIBILITY, visibility);
        mReaderManager.getActionManager().notify(action);
    }

    /**
     * Same pattern for TTS_DIALOG_VISIBILITY_CHANGED, whose branch in handleAction updates
     * isTTSDialogVisible.
     */
    private void handleTTSDialogAction(int visibility) {
        Action action = new Action(Action.ActionName.TTS_DIALOG_VISIBILITY_CHANGED, TAG);
        action.addParam(Action.ActionParam.VISIBILITY, visibility);

        mReaderManager.getActionManager().notify(action);
    }

    /**
     * TTS_TOGGLE_VISIBILITY only feeds the toggleTTSDialog plugin event in handleAction; it
     * carries no button state.
     */
    private void handleTTSToggleVisibleAction(int visibility) {
        Action action = new Action(Action.ActionName.TTS_TOGGLE_VISIBILITY, TAG);
        action.addParam(Action.ActionParam.VISIBILITY, visibility);
        mReaderManager.getActionManager().notify(action);
    }

    /**
     * Hides the view without calling the player, and announces only the dialog visibility change.
     */
    private void hideTTSView() {
        if (mTextToSpeechView != null && !mTextToSpeechView.isHidden()) {
            mTextToSpeechView.hideTTS();

            handleTTSDialogAction(View.GONE);
        }
    }

    /**
     * Closes the font panel only if it is open, so no GONE announcement is sent for a panel that
     * was already hidden.
     */
    private void hideFontAdjusterView() {
        if (mFontAdjuster != null && !mFontAdjuster.isHidden()) {
            mFontAdjuster.hideFontAdjuster();

            handleFontAdjusterDialogAction(View.GONE);
        }
    }

    /**
     * Stores the visibility in isTTSDialogVisible before returning a TOGGLE_TTS_DIALOG action that
     * carries the same VISIBILITY value, so onStateChanged refreshes both dialog buttons from the
     * stored flags. Any value other than View.VISIBLE, such as GONE or INVISIBLE, counts as
     * closed. A missing or non-Integer value returns null.
     */
    protected ActionStateHolder handleTTSDialogVisibilityChange(Action action, HashMap<Action.ActionParam, Object> params) {
        try {
            if (params != null && params.size() > 0) {
                Object key_TTs_dialog_state = params.get(Action.ActionParam.VISIBILITY);

                if (key_TTs_dialog_state instanceof Integer) {
                    int iVisible = (Integer) key_TTs_dialog_state;

                    ArrayList<Action> actions = new ArrayList<>();
                    ArrayList<ITEM_STATE> status = new ArrayList<>();
                    ITEM_STATE state;
                    if (iVisible == View.VISIBLE) {
                        isTTSDialogVisible = true;
                        state = ITEM_STATE.ACTIVE;
                    } else {
                        isTTSDialogVisible = false;
                        state = ITEM_STATE.DEFAULT;
                    }
                    Action readerToolAction = new Action(Action.ActionName.TOGGLE_TTS_DIALOG, action.getOrigin());
                    readerToolAction.addParam(Action.ActionParam.VISIBILITY, key_TTs_dialog_state);
                    actions.add(readerToolAction);
                    status.add(state);

                    ActionStateHolder holder = new ActionStateHolder();
                    holder.mActions = actions;
                    holder.mStates = status;
                    return holder;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same as the text-to-speech version, but it sets isFontAdjusterDialogVisible and returns a
     * FONT_ADJUSTER action.
     */
    protected ActionStateHolder handleFontAdjusterDialogVisibilityChange(Action action, HashMap<Action.ActionParam, Object> params) {
        try {
            if (params != null && params.size() > 0) {
                Object key_font_adjuster_dialog_state = params.get(Action.ActionParam.VISIBILITY);

                if (key_font_adjuster_dialog_state instanceof Integer) {
                    int iVisible = (Integer) key_font_adjuster_dialog_state;

                    ArrayList<Action> actions = new ArrayList<>();
                    ArrayList<ITEM_STATE> status = new ArrayList<>();
                    ITEM_STATE state;
                    if (iVisible == View.VISIBLE) {
                        isFontAdjusterDialogVisible = true;
                        state = ITEM_STATE.ACTIVE;
                    } else {
                        isFontAdjusterDialogVisible = false;
                        state = ITEM_STATE.DEFAULT;
                    }
                    Action readerToolAction = new Action(Action.ActionName.FONT_ADJUSTER, action.getOrigin());
                    readerToolAction.addParam(Action.ActionParam.VISIBILITY, key_font_adjuster_dialog_state);
                    actions.add(readerToolAction);
                    status.add(state);

                    ActionStateHolder holder = new ActionStateHolder();
                    holder.mActions = actions;
                    holder.mStates = status;
                    return holder;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns data only when the current page fragment is a PopupPageFragment with content. The
     * first call for a share link parses the content and caches it, and later calls return the
     * same cached object with its current play index. Any exception yields null.
     */
    private TTSData getTTsData() {
        try {
            int currentIndex = mReaderFragment.getCurrentPageIndex();

            Fragment pageFragment = mReaderFragment.getPagesAdapter().getItem(currentIndex);

            if (pageFragment instanceof PopupPageFragment) {
                PopupPageFragment popupPageFragment = (PopupPageFragment) pageFragment;
                PopupContentObject popupContentObject = popupPageFragment.getPopupContentObject();

                if (popupContentObject != null) {
                    TTSData ttsData = ttsDataMap.get(BufferedDiskBasedCache.getFilenameForKey(popupContentObject.getShareLink()));
                    if (ttsData == null) {
                        ttsData = TTSDataParser.parseTTSContent(popupContentObject);
                        ttsDataMap.put(BufferedDiskBasedCache.getFilenameForKey(popupContentObject.getShareLink()), ttsData);
                    }
                    return ttsDataMap.get(BufferedDiskBasedCache.getFilenameForKey(popupContentObject.getShareLink()));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Saves the paragraph as the play index of the cached entry for key, so later opening or
     * playing resumes there, and then passes it to the view when one exists.
     */
    @Override
    public void onParagraphChange(String key, int paragraphID) {
        if (ttsDataMap.get(key) != null) {
            ttsDataMap.get(key).setPlayIndex(paragraphID);
        }
        if(mTextToSpeechView != null)
        {
            mTextToSpeechView.onParagraphChange(paragraphID);
        }
    }

    /**
     * Posted to the UI thread because it resets views. Only a finished read resets the view and
     * announces TTS_PLAY_COMPLETES, which handleAction forwards as ttsPlayCompleted.
     */
    @Override
    public void onPageReadComplete(boolean isFinished) {
        PSThreadManager.getInstance().submitOnUiThread(() -> {
            if (isFinished && mTextToSpeechView != null)
            {
                mTextToSpeechView.resetViews();
                Action action = new Action(Action.ActionName.TTS_PLAY_COMPLETES, TAG);
                action.addParam(Action.ActionParam.FLAG, isFinished);
                mReaderManager.getActionManager().notify(action);
            }
        });
    }

    /**
     * Closes any open text-to-speech view and font panel, announcing each GONE change, and resets
     * the view. The font panel is handled only when a text-to-speech view exists. Called on every
     * page change and when handleTextToSpeech closes the view.
     */
    @Override
    public void onClose() {
        // The player stops even when the view is absent or already hidden.
        if (ttsPlayer != null)
            ttsPlayer.stopTTS();

        if (mTextToSpeechView != null) {

            if (!mTextToSpeechView.isHidden()) {
                mTextToSpeechView.hideTTS();

                handleTTSDialogAction(View.GONE);
                handleTTSToggleVisibleAction(View.GONE);
            }

            if (mFontAdjuster != null && !mFontAdjuster.isHidden()) {
                mFontAdjuster.hideFontAdjuster();
                handleFontAdjusterDialogAction(View.GONE);
            }

            // The reset runs whether or not the view was open.
            mTextToSpeechView.resetViews();
        }
    }

    /**
     * Play starts from the cached play index, so it resumes where paragraph tracking left off;
     * pause stops playback for the guid. Either way TTS_TOGGLE_PLAY is announced with the flag.
     * Nothing happens when there is no data.
     */
    @Override
    public void togglePlayback(boolean isPlaying) {
        TTSData data = getTTsData();
        if (data != null)
        {
            if (isPlaying) {
                ttsPlayer.setPlayValue(data.getPlayIndex());
                ttsPlayer.speakTTS(data.getGuid());
            } else {
                if (ttsPlayer != null) {
                    ttsPlayer.stopTTS(data.getGuid(), false);
                }
            }

            Action action = new Action(Action.ActionName.TTS_TOGGLE_PLAY, TAG);
            action.addParam(Action.ActionParam.FLAG, isPlaying);

            mReaderManager.getActionManager().notify(action);
        }
    }

    /**
     * Moves the player to the chosen index and announces TTS_SEEKBAR_CHANGED with it; nothing
     * happens when no data is found.
     */
    @Override
    public void onSeekBarChanged(int index) {
        TTSData data = getTTsData();
        if (data != null) {
            ttsPlayer.onSeekBarChange(data.getGuid(), index);

            Action action = new Action(Action.ActionName.TTS_SEEKBAR_CHANGED, TAG);
            action.addParam(Action.ActionParam.TTS_SEEK_VALUE, index);

            mReaderManager.getActionManager().notify(action);
        }
    }

    /**
     * Saves the current page's audio when it is not saved yet and removes it otherwise. The
     * listener defined first reports the outcome.
     */
    @Override
    public void toggleAudioClick() {
        IContentManager.IContentListener listener = new IContentManager.IContentListener<IContent>() {

            // Chooses the message from the saved state after the failure: still saved means a
            // removal failed, and not saved means a save failed.
            @Override
            public void failed(ContentException e) {
                TTSData data = getTTsData();
                if (data != null) {
                    int messageResId = R.string.ttsManager_saveAudioFailed;
                    if (mReaderManager.getTTSManager().isTTSAudioSaved(data.getGuid())) {
                        messageResId = R.string.ttsManager_removeAudioFailed;
                    }

                    String msg = mActivity.getString(messageResId);
                    PSUtils.displayToast(mActivity, msg);
                }

                e.printStackTrace();
            }

            // Re-reads the saved state after the operation. Saved means the save succeeded and
            // TTS_SAVED is announced; otherwise TTS_REMOVED is announced. The view's mark is set
            // on the UI thread.
            @Override
            public void deliverContent(IContent content) {
                TTSData data = getTTsData();
                if (data != null) {
                    boolean isTTsBookmarked = mReaderManager.getTTSManager().isTTSAudioSaved(data.getGuid());
                    PSThreadManager.getInstance().submitOnUiThread(() -> {
                        mTextToSpeechView.setBookMarked(isTTsBookmarked);
                    });

                    Action.ActionName actionName = Action.ActionName.TTS_SAVED;
                    int messageResId = R.string.ttsManager_savedTTS;
                    // Not being saved after a successful operation means the operation was a
                    // removal.
                    if (!isTTsBookmarked) {
                        actionName = Action.ActionName.TTS_REMOVED;
                        messageResId = R.string.ttsManager_removedTTS;
                    }
                    String msg = mActivity.getString(messageResId);
                    PSUtils.displayToast(mActivity, msg);


                    Action action = new Action(actionName, TAG);
                    action.addParam(Action.ActionParam.TTS_DATA, data);
                    mReaderManager.getActionManager().notify(action);
                }
            }
        };


        // getTTsData runs here and again inside each listener callback, so each call reads
        // whatever page is current at that moment.
        TTSData data = getTTsData();
        if (data != null) {
            if (!mReaderManager.getTTSManager().isTTSAudioSaved(data.getGuid())) {
                mReaderManager.getTTSManager().saveTTSAudio(data, listener);
            } else {
                mReaderManager.getTTSManager().removeTTSAudio(data.getGuid(), listener);
            }
        }
    }
}
