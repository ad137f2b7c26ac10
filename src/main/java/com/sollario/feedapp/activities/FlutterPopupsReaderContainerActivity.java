/*
 * Hosts the reader in a popup container with a custom toolbar, a navigation footer, a font
 * adjuster and a text-to-speech view. onCreate copies toolbar settings from static fields of
 * ReaderPluginLauncher, finds the views and builds an ActionHelper that it registers as an
 * observer on the reader's action manager. onResume and onPause enable and disable that observer,
 * and onDestroy removes it and sends "closeReader" over the launcher's channel. Toolbar and footer
 * clicks become Action objects sent through the same action manager. onPageChanged builds the page
 * details for analytics events and runs the user-metering checks, which can close the activity.
 */
package com.sollario.feedapp.activities;

import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.sollario.feedapp.R;
import com.sollario.feedapp.ReaderPluginLauncher;
import com.sollario.feedapp.metering.MeteringSingleton;
import com.sollario.feedapp.metering.UserMetering;
import com.sollario.feedapp.model.toolbar.TabAction;
import com.sollario.feedapp.model.toolbar.ToolbarHeader;
import com.sollario.feedapp.model.toolbar.ToolbarTheme;
import com.sollario.feedapp.models.toolbar.ToolbarItemModel;
import com.sollario.feedapp.models.toolbar.ToolbarModel;
import com.sollario.feedapp.utilities.ToolbarActionHelper;
import com.sollario.feedapp.views.CustomToolbar;
import com.sollario.feedapp.views.NavigationFooterView;
import com.sollario.feedapp.views.actions.ActionHelper;
import com.sollario.feedapp.views.actions.ReaderActions;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.activity.popups.PSPopupContainerActivity;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.fontadjuster.FontAdjusterView;
import com.sollario.reader_sdk.component.object.config.PSRadiusStyle;
import com.sollario.reader_sdk.component.object.content.ReaderPage;
import com.sollario.reader_sdk.component.object.content.ReaderSection;
import com.sollario.reader_sdk.component.text_to_speech.PSTextToSpeechView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlutterPopupsReaderContainerActivity extends PSPopupContainerActivity implements NavigationFooterView.INavigationFooterView {
    private static final String TAG = "FlutterPopupsActivity";
    protected CustomToolbar mToolbar;
    protected ReaderManager mReaderManager;

    private FontAdjusterView mFontAdjuster;
    private PSTextToSpeechView mTextToSpeechView;
    private NavigationFooterView navigationFooterView;
    /**
     * Keyed by action value strings such as "BackButton" or "Share"; setupToolbarHeader looks up
     * icons and labels by these keys.
     */
    private Map<String, ReaderActions> toolbarActions;
    /**
     * When null, the toolbar gets no right-side items.
     */
    private ToolbarHeader toolbarHeader;
    private ToolbarTheme toolbarTheme;
    private ActionHelper actionHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mReaderManager = ReaderManager.getInstance();

        // The theme is read before initViews, because initViews passes its colours to the footer.
        toolbarActions = new ToolbarActionHelper().getToolbarAction();
        toolbarHeader = ReaderPluginLauncher.articlePopOverHeader;
        toolbarTheme = ReaderPluginLauncher.toolbarTheme;
        initViews();

        // Runs after initViews because the helper is given the view fields that initViews fills
        // in; built earlier, it would receive nulls.
        actionHelper = new ActionHelper(this, toolbarActions,mFontAdjuster, navigationFooterView, mToolbar, mReaderFragment, mReaderManager,
                mCurrentEdition, mActionStack,mNavBarsAreVisible, true, mTextToSpeechView);
        if (mReaderManager != null) {
            // Registered once here; onResume and onPause only toggle it, and onDestroy removes it.
            mReaderManager.getActionManager().addObserver(actionHelper);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Any exception from the action manager is printed so that resuming carries on.
        try {
            if (mReaderManager != null) {
                mReaderManager.getActionManager().enableObserver(actionHelper);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (mReaderManager != null) {
                // Paired with enableObserver in onResume.
                mReaderManager.getActionManager().disableObserver(actionHelper);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Builds the custom toolbar each time the menu is created; no menu items are inflated, and
        // returning true keeps the menu in place.
        setupToolbarHeader();
        return true;
    }

    private void initViews() {
        try {
            mToolbar = findViewById(R.id.navigationBar);
            mFontAdjuster = findViewById(R.id.fontadjusterView);
            mTextToSpeechView = findViewById(R.id.psTextToSpeechView);


            applyFlatDesign();


            // With no toolbarTheme in ReaderPluginLauncher the footer takes its default colours.
            // Only Resources.NotFoundException is caught in this block.
            mTextToSpeechView.setTextToSpeechCallback(this);
            String bottombarIconColor = toolbarTheme != null ? toolbarTheme.getBottombarIconColor() : null;
            String toolbarColor = toolbarTheme != null ? toolbarTheme.getToolbarColor() : null;

            navigationFooterView = findViewById(R.id.navigation_footer_view);
            navigationFooterView.setNavigationFooterViewCallback(this);
            navigationFooterView.setTheme(bottombarIconColor, toolbarColor);

            if (mToolbar != null) {
                setSupportActionBar(mToolbar);
                // Sends every toolbar item click to onToolbarItemClicked.
                mToolbar.setItemClickListener((view, item) -> onToolbarItemClicked(view, item));
            }
        } catch (Resources.NotFoundException ex) {
            ex.printStackTrace();
        }
    }
    private void applyFlatDesign() {
        try {
            // A failed cast, for example if the resource is not a layer list, is caught by the
            // catch below.
            LayerDrawable toolbarCurveDrawable = (LayerDrawable) ContextCompat.getDrawable(this, R.drawable.toolbar_curve_background);
            if (toolbarCurveDrawable != null) {
                GradientDrawable toolbarGradientDrawable = (GradientDrawable) toolbarCurveDrawable.findDrawableByLayerId(R.id.toolbarGradientDrawable);
                // With no headerRadius, the corners keep the values from the drawable resource.
                if (ReaderPluginLauncher.headerRadius != null){
                    PSRadiusStyle headerRadius = ReaderPluginLauncher.headerRadius;
                    int topLeftRadius = headerRadius.topLeft;
                    int topRightRadius = headerRadius.topRight;
                    int bottomLeftRadius = headerRadius.bottomLeft;
                    int bottomRightRadius = headerRadius.bottomRight;
                    // GradientDrawable takes eight values, an x/y pair per corner in the order
                    // top-left, top-right, bottom-right, bottom-left. For example, topLeft 16,
                    // topRight 16 and both bottom corners 0 give {16,16,16,16,0,0,0,0}.
                    float[] outerRadiiAsc = new float[]{topLeftRadius, topLeftRadius, topRightRadius, topRightRadius, bottomRightRadius, bottomRightRadius, bottomLeftRadius, bottomLeftRadius};
                    toolbarGradientDrawable.setCornerRadii(outerRadiiAsc);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupToolbarHeader() {
        try {
            if (mToolbar != null) {
                ToolbarModel toolbarModel = new ToolbarModel();
                toolbarModel.logo = "https://assets.feedapp.example/images/logo.png";
                toolbarModel.homeHeight = 120;
                toolbarModel.naturalHeight = 60;
                // With no theme, the button and background colours stay unset in the model.
                if (toolbarTheme != null){
                    toolbarModel.buttonColor = toolbarTheme.getToolbarIconColor();
                    toolbarModel.backgroundColor = toolbarTheme.getToolbarColor();
                }

                List<ToolbarItemModel> leftItemModels = new ArrayList<>();
                ToolbarItemModel leftItemModel = new ToolbarItemModel();
                leftItemModel.type = "BackButton";
                // The left side holds a single back button. If toolbarActions has no "BackButton"
                // entry, the NullPointerException goes to the catch below and no config is
                // applied.
                leftItemModel.icon = toolbarActions.get("BackButton").defaultState.icon;

                leftItemModel.name = "BackButton";
                leftItemModel.value = "BackButton";
                leftItemModel.toolbarText = leftItemModel.name;
                leftItemModel.label = toolbarActions.get("BackButton").defaultState.label;
                leftItemModels.add(leftItemModel);

                toolbarModel.leftItems = leftItemModels;

                List<ToolbarItemModel> rightItemModels = new ArrayList<>();
                if(toolbarHeader != null){
                    // Header actions are kept in order, and any whose value has no entry in
                    // toolbarActions is dropped. For example, [Share, Foo, Bookmark] with Foo
                    // unknown yields Share and Bookmark.
                    for (int i = 0; i < toolbarHeader.getActions().size(); i++) {
                        ToolbarItemModel itemModel =  new ToolbarItemModel();
                        TabAction tabAction = toolbarHeader.getActions().get(i);

                        ReaderActions readerAction =  toolbarActions.get(tabAction.getValue());
                        if(readerAction != null){
                            itemModel.name = tabAction.getTabname();
                            itemModel.type = tabAction.getType();
                            itemModel.value = tabAction.getValue();
                            // The toolbar text comes from the action value, not from the tab name.
                            itemModel.toolbarText = tabAction.getValue();
                            itemModel.icon = readerAction.defaultState.icon;
                            itemModel.label = readerAction.defaultState.label;
                            rightItemModels.add(itemModel);
                        }
                    }
                }

                toolbarModel.rightItems = rightItemModels;
                mToolbar.applyConfig(toolbarModel, true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void onToolbarItemClicked(View view, ToolbarItemModel item) {
        if (item != null) {
            try {
                // Maps the item value to a reader action. A null value throws on this switch and
                // is caught below. "Previous" and "Prev" share a case, as do "PageLabel" and
                // "PageBrowser". Unknown values are only logged.
                switch (item.value) {
                    case "TextSize":
                        notifyReaderAction(Action.ActionName.FONT_ADJUSTER);
                        break;
                    case "DoublePage":
                        notifyReaderAction(Action.ActionName.TOGGLE_FIT_TO_WIDTH);
                        break;
                    case "Print":
                        notifyReaderAction(Action.ActionName.PRINT_PAGE);
                        break;
                    case "Share":
                        notifyReaderAction(Action.ActionName.SHARE_PAGE);
                        break;
                    case "TextToSpeech":
                        notifyReaderAction(Action.ActionName.TOGGLE_TTS_DIALOG);
                        break;
                    case "Bookmark":
                        notifyReaderAction(Action.ActionName.ADD_BOOKMARK);
                        break;
                    case "Previous":
                    case "Prev":
                        notifyReaderAction(Action.ActionName.OPEN_PREVIOUS_PAGE);
                        break;
                    case "Next":
                        notifyReaderAction(Action.ActionName.OPEN_NEXT_PAGE);
                        break;
                    case "BackButton":
                        // Goes through this class's onBackPressed, which just defers to the base
                        // class.
                        onBackPressed();
                        break;
                    case "Puzzle":
                        // Carries a URI and the name of the custom view to open, with TAG as the
                        // source.
                        Action action = new Action(Action.ActionName.OPEN_CUSTOM_VIEW, TAG);
                        action.addParam(Action.ActionParam.URI, "https://feeds.publisher.example/puzzles/crossword/crossword-mini.html");
                        action.addParam(Action.ActionParam.CUSTOM_VIEW, "puzzleWebBrowser");
                        notifyReaderAction(action);
                        break;

                    case "PageLabel":
                    case "PageBrowser":
                        Action pageBrowserAction = new Action(Action.ActionName.TOGGLE_PAGEBROWSER, TAG);
                        // The VISIBLE parameter asks for the page browser to be shown.
                        // onFooterLabelClick sends the same action name without this parameter.
                        pageBrowserAction.addParam(Action.ActionParam.VISIBILITY, View.VISIBLE);
                        notifyReaderAction(pageBrowserAction);
                        break;

                    default:
                        Log.d(TAG, "onToolbarItemClicked: " + item.value);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {
      super.onBackPressed();
    }

    /**
     * Calls onPageChanged first, so the metering checks run and can finish the activity before the
     * event goes out. The event is sent under actionName, with the page details plus
     * navigationName as its arguments.
     */
    void onActionClicked( String actionName, HashMap<Action.ActionParam, Object> actionsMap){
        HashMap<String, Object> args = new HashMap<>();
        args.putAll(onPageChanged(actionsMap));
        args.put("navigationName",actionName);
        ReaderPluginLauncher.sendEvent(actionName, args);
    }

    /**
     * Returns an empty map unless PAGE_NUM is an Integer, the reader fragment exists and it has
     * page groups. PAGE_NUM counts from 1: a value of 3 reads the page at index 2 and sets
     * pageNumber to "3". The section is looked up with the parent page's group index plus one.
     */
    HashMap<String, String> onPageChanged(HashMap<Action.ActionParam, Object> p) {
        Object object = p.get(Action.ActionParam.PAGE_NUM);
        String pageNumber = "";
        HashMap<String, String> pagesMap = new HashMap<>();
        List readerPages = mCurrentEdition.getArticles();
        if (object instanceof Integer && mReaderFragment != null) {
            pageNumber = ((Integer) object).toString();
            int articlePageNum = (int) object;
            if (mReaderFragment.getPageGroups() != null) {
                ReaderPage currentPage = (ReaderPage) mCurrentEdition.getArticles().getPageByIndex(articlePageNum - 1);
                int pageIndex = mReaderFragment.getPageGroups().getIndexForPnum(currentPage.getParentPage());
                String pubNumberViewedPage = mReaderFragment.getPageNumberString(pageIndex);
                pagesMap.put("editionDate", mCurrentEdition.getName());
                pagesMap.put("pageNumber", pageNumber);
                // The count is the size of the edition's article list.
                pagesMap.put("totalPageCount", "" + readerPages.size());
                pagesMap.put("pageSection", getSectionByPageNumber(pageIndex + 1));
                pagesMap.put("editionguid", mCurrentEdition.getEditionGuid());
                pagesMap.put("headline", currentPage.getName());
                pagesMap.put("url", currentPage.getUrl());

                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("editionguid", mCurrentEdition.getEditionGuid());
                    // A label such as "4 & 5" loses its spaces, is split on "&" and becomes [4,5],
                    // while "7" becomes [7]. Each part must parse as an integer, and a
                    // NumberFormatException is not caught by this block.
                    if(!TextUtils.isEmpty(pubNumberViewedPage)){
                        JSONArray viewedPagesArray = new JSONArray();
                        if(pubNumberViewedPage.contains("&")){
                            String[] viewedPages = pubNumberViewedPage.replace(" ","").split("&");
                            for(String pageNo: viewedPages){
                                viewedPagesArray.put(Integer.parseInt(pageNo));
                            }
                        }else{
                            viewedPagesArray.put(Integer.parseInt(pubNumberViewedPage));
                        }
                        jsonObject.put("pagesViewed", viewedPagesArray);
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }

                // User Metering
                String TAG1 = "MyActivity";
                Log.d(TAG1, String.valueOf(UserMetering.hasMetering));
                Log.d(TAG1, String.valueOf(MeteringSingleton.getInstance().getMapLength()));

                // When a page limit is set and meteringEnabled is false, the article page number
                // is checked against that limit. If it is over, hasExceded is set and the activity
                // finishes, and onDestroy then reports isMetering true. Otherwise, if hasMetering
                // is set, access is checked with the edition guid and pagesViewed JSON. When
                // meteringEnabled is true, neither check runs.
                if (UserMetering.maxPageCount != 0 && !UserMetering.meteringEnabled) {
                    if (UserMetering.exceedsMaxPageCount(UserMetering.maxPageCount, articlePageNum)) {
                        UserMetering.hasExceded = true;
                        finish();
                    }
                } else if(UserMetering.hasMetering && !UserMetering.meteringEnabled){
                    UserMetering.checkAccess(jsonObject,FlutterPopupsReaderContainerActivity.this);
                }
            }
        }
        // The map may be empty, and callers merge it into their event arguments as is.
        return pagesMap;
    }

    /**
     * Treats sections as ordered by startPage, each covering pages from its own start up to the
     * next section's start, with the last one open-ended. With starts 1, 5 and 9, page 6 gives the
     * second section, page 20 the third, and page 0 gives "". A null or empty list gives "".
     */
    String getSectionByPageNumber(int pageNumber) {
        List<ReaderSection> sections = mCurrentEdition.getSections();
        if (sections != null && !sections.isEmpty()) {
            for (int k = 0; k < sections.size(); k++) {
                int thisPage = sections.get(k).startPage;
                int nextPage = k < sections.size() - 1 ? sections.get(k + 1).startPage : Integer.MAX_VALUE;
                if (pageNumber >= thisPage && pageNumber < nextPage) {
                    return sections.get(k).name;
                }
            }
        }
        return "";
    }
    /**
     * The footer-view callbacks below answer from the reader fragment and the current edition.
     */
    @Override
    public String getPageNumberString(int pageIndex) {
        return mReaderFragment.getPageNumberString(pageIndex);
    }

    @Override
    public int getTotalPageCount() {
        return mCurrentEdition.getArticles().getPageCount();
    }

    @Override
    public String getFooterLabel() {
        return getResources().getString(R.string.view_all_articles);
    }

    @Override
    public void onPreviousButtonClick() {
        notifyReaderAction(Action.ActionName.OPEN_PREVIOUS_PAGE);
    }

    @Override
    public void onNextButtonClick() {
        notifyReaderAction(Action.ActionName.OPEN_NEXT_PAGE);
    }

    @Override
    public void onFooterLabelClick() {
        notifyReaderAction(Action.ActionName.TOGGLE_PAGEBROWSER);
    }

    /**
     * With no reader manager, the action is dropped without any error.
     */
    private void notifyReaderAction(Action readerAction) {
        if (mReaderManager != null) {
            mReaderManager.getActionManager().notify(readerAction);
        }
    }

    /**
     * Wraps a bare action name with TAG as its source.
     */
    private void notifyReaderAction(Action.ActionName actionName) {
        notifyReaderAction(new Action(actionName, TAG));
    }


    @Override
    protected void onDestroy() {
        try{
            // If any step here throws, the later steps are skipped, including the "closeReader"
            // call, but super.onDestroy still runs.
            mReaderManager.getActionManager().removeObserver(actionHelper);
            HashMap<String,Object> map = new HashMap<>();
            // Reads and then clears the flag set by the metering limit check, so the next reader
            // starts with it false.
            if (UserMetering.hasExceded){
                map.put("isMetering",true);
                UserMetering.hasExceded = false;
            }else{
                map.put("isMetering",false);
            }
            map.put("editionguid",mCurrentEdition.getEditionGuid() );
            ReaderPluginLauncher.channel.invokeMethod("closeReader", map);
        }
        catch (Exception e){
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public boolean handleAction(Action action) {
        // Returns true for every action without inspecting it.
        return true;
    }

    @Override
    public int getLayout() {
        // The layout must provide navigationBar, fontadjusterView, psTextToSpeechView and
        // navigation_footer_view, which initViews looks up.
        return R.layout.activity_flutter_popups_reader_container;
    }
}
