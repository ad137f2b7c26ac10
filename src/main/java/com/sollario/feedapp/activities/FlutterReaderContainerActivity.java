/*
 * Hosts the reader SDK's reader fragment in an activity with a custom toolbar and a navigation
 * footer, and reports back to the launcher when it closes. onCreate reads the intent into an
 * edition and content options, binds the views, and wraps them in an ActionHelper. It then calls
 * loadReader, which resolves an edition in one of three ways: directly when it already has pages,
 * by guid through the content manager, or by fetching the configured publication and taking its
 * first edition. setupReaderFragment then creates or updates the one reader fragment, and
 * loadFragment swaps it into the layout on the UI thread and hides the spinner. Toolbar items and
 * footer buttons become Actions posted to the shared action manager; the ActionHelper is
 * registered in onCreate, enabled in onResume, disabled in onPause and removed in onDestroy.
 */
package com.sollario.feedapp.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.sollario.feedapp.R;
import com.sollario.feedapp.ReaderPluginLauncher;
import com.sollario.feedapp.custom_views.DownloadEditionDialog;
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
import com.sollario.reader_sdk.activity.reader.ReaderContainerActivity;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.fontadjuster.FontAdjusterView;
import com.sollario.reader_sdk.component.object.config.PSRadiusStyle;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.PageCollection;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.object.content.ReaderPublication;
import com.sollario.reader_sdk.component.text_to_speech.PSTextToSpeechView;
import com.sollario.reader_sdk.fragment.reader.IReader;
import com.sollario.reader_sdk.fragment.reader.PSPopupsReader;
import com.sollario.reader_sdk.util.PSUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlutterReaderContainerActivity extends  ReaderContainerActivity implements NavigationFooterView.INavigationFooterView {

    private static final String TAG = "FlutterReaderActivity";

    /**
     * Obtained once in onCreate and used to reach the content, config, courier and action
     * managers.
     */
    protected ReaderManager mReaderManager;
    /**
     * Set true once setupReaderFragment has created or updated the fragment for the current
     * edition. loadFragment only inserts a PSPopupsReader while it is true, and it is saved with
     * the instance state.
     */
    protected boolean mContentReady = false;
    protected ProgressBar mProgressBar;
    /**
     * Taken from the intent, or built as defaults. Its pageType picks the toolbar header, and its
     * layoutId is the container the fragment replaces.
     */
    protected ContentOptions mInitialContentOptions;
    protected ReaderEdition mCurrentEdition;
    protected CustomToolbar mToolbar;
    /**
     * Created for the first edition and updated in place after that, so at most one reader
     * fragment is built per activity.
     */
    protected IReader mReaderFragment;
    /**
     * Fade duration in milliseconds for the toolbar, taken from the platform's long animation
     * time.
     */
    private int mDuration;
    private FontAdjusterView mFontAdjuster;
    private ToolbarTheme toolbarTheme;
    /**
     * Maps a toolbar value string such as "BackButton" to the ReaderActions entry whose
     * defaultState supplies that item's icon and label.
     */
    private Map<String, ReaderActions> toolbarActions;
    private NavigationFooterView navigationFooterView;
    private PSTextToSpeechView mTextToSpeechView;
    private boolean isPageBrowserVisible;
    /**
     * Its actions become the right-hand toolbar items. setupArguments chooses it by page type.
     */
    private ToolbarHeader toolbarHeader;
    private boolean isPopupPage = false;

    private ActionHelper actionHelper;
    private DownloadEditionDialog mDownloadEditionDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mReaderManager = ReaderManager.getInstance();

        setContentView(R.layout.activity_flutter_reader);

        mDuration = getResources().getInteger(android.R.integer.config_longAnimTime);
        toolbarTheme = ReaderPluginLauncher.toolbarTheme;
        toolbarActions = new ToolbarActionHelper().getToolbarAction();

        setupArguments();
        setupViews();

        // The helper receives the field values as they are now, so the fragment is still null and
        // the edition is whatever the intent carried. setupReaderFragment later pushes the real
        // values through its setters. The inherited action stack and nav-bar flag are passed as
        // they stand.
        actionHelper = new ActionHelper(this,toolbarActions,mFontAdjuster, navigationFooterView, mToolbar, mReaderFragment, mReaderManager,mCurrentEdition, mActionStack, mNavBarsAreVisible, false, mTextToSpeechView);

        // Must come after the helper exists. When the intent's edition already has pages,
        // setupReaderFragment runs synchronously and calls the helper's setters at once.
        loadReader();

        if(mReaderManager != null) {
            mReaderManager.getActionManager().addObserver(actionHelper);
        }
    }

    /**
     * The layout is set directly by setContentView in onCreate, so no layout id is returned here.
     */
    @Override
    public int getLayout() {
        return 0;
    }

    /**
     * These keys must match the ones read back in onRestoreInstanceState.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable("arg_edition", mCurrentEdition);
        outState.putParcelable("contentoptions", mInitialContentOptions);
        outState.putBoolean("arg_content_ready", mContentReady);
    }

    /**
     * This runs after onCreate, so the restored values overwrite what setupArguments and
     * loadReader already set; it does not reload the reader itself.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        mCurrentEdition = savedInstanceState.getParcelable("arg_edition");
        mInitialContentOptions = savedInstanceState.getParcelable("contentoptions");
        mContentReady = savedInstanceState.getBoolean("arg_content_ready");
    }


    /**
     * The toolbar is configured when the framework builds the options menu, which happens once
     * setupViews has made mToolbar the action bar. Returning true keeps the menu shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        setupToolbarHeader();
        return true;
    }

    /**
     * Builds a ToolbarModel with one fixed back button on the left. On the right it adds each
     * header action, in header order, whose value has an entry in toolbarActions; actions without
     * an entry are skipped. For example, header values "Share" and "Unknown" yield only a Share
     * item when there is no "Unknown" key. Any exception, such as a missing "BackButton" entry, is
     * printed and the toolbar is left unconfigured.
     */
    private void setupToolbarHeader() {

        try
        {
            if(mToolbar != null) {
                ToolbarModel toolbarModel = new ToolbarModel();
                // The logo and the two heights are fixed here; only the button and background
                // colors come from the theme.
                toolbarModel.logo = "https://cdn.example/images/logo.png";
                toolbarModel.homeHeight = 120;
                toolbarModel.naturalHeight = 60;
                if (toolbarTheme != null) {

                    toolbarModel.buttonColor = toolbarTheme.getToolbarIconColor();
                    toolbarModel.backgroundColor = toolbarTheme.getToolbarColor();
                }

                List<ToolbarItemModel> leftItems = new ArrayList<ToolbarItemModel>();
                ToolbarItemModel leftItem = new ToolbarItemModel();
                leftItem.type = "BackButton";
                leftItem.icon = toolbarActions.get("BackButton").defaultState.icon;
                leftItem.name = "BackButton";
                leftItem.value = "BackButton";
                leftItem.toolbarText = leftItem.name;
                leftItem.label = toolbarActions.get("BackButton").defaultState.label;
                leftItems.add(leftItem);

                toolbarModel.leftItems  = leftItems;
                List<ToolbarItemModel> rightItems = new ArrayList<ToolbarItemModel>();

                if(toolbarHeader != null) {
                    for (int i = 0; i < toolbarHeader.getActions().size(); i++) {
                        ToolbarItemModel rightItem = new ToolbarItemModel();
                        TabAction tabAction = toolbarHeader.getActions().get(i);
                        ReaderActions action = toolbarActions.get(tabAction.getValue());
                        if (action != null) {

                            rightItem.name = tabAction.getTabname();
                            rightItem.type = tabAction.getType();
                            rightItem.value = tabAction.getValue();
                            // The right items show their action value as toolbarText, whereas the
                            // back button uses its name; both are "BackButton" there.
                            rightItem.toolbarText = tabAction.getValue();

                            rightItem.icon = action.defaultState.icon;
                            rightItem.label = action.defaultState.label;
                            rightItems.add(rightItem);

                        }
                    }
                }
                toolbarModel.rightItems = rightItems;

                mToolbar.applyConfig(toolbarModel, true);
            }

        }
        catch  (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * The edition comes from the courier manager decoding the intent, not from a Parcelable extra.
     * Any other decoded type is ignored, which leaves mCurrentEdition null so that loadReader
     * fetches the publication. With no extras at all, both the options and the header stay null.
     */
    @Override
    public void setupArguments() {

        try {
            Bundle args = getIntent().getExtras();

            if (args != null) {
                try {
                    if (mReaderManager.getCourierManager() != null) {
                        Object object = mReaderManager.getCourierManager().obtainObjectFromIntent(
                                getIntent());

                        if (object instanceof ReaderEdition) {
                            mCurrentEdition = (ReaderEdition) object;
                        }
                    }

                    // A missing "arg_content_options" extra falls back to a default
                    // ContentOptions, so the pageType check below always has an object to read.
                    mInitialContentOptions = args.getParcelable("arg_content_options");
                    if (mInitialContentOptions == null) {
                        mInitialContentOptions = new ContentOptions();
                    }

                    toolbarTheme  = ReaderPluginLauncher.toolbarTheme;
                    // A "popup" page type selects the article pop-over header; any other value
                    // selects the reader header.
                    if(mInitialContentOptions.pageType.equals("popup")) {
                        toolbarHeader = ReaderPluginLauncher.articlePopOverHeader;
                        isPopupPage = true;
                    }
                    else {
                        toolbarHeader = ReaderPluginLauncher.readerHeader;
                        isPopupPage = false;
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setupViews() {

        try {
            // Each view is looked up by id in activity_flutter_reader. Only resource lookup
            // failures are caught here; other exceptions propagate out of onCreate.
            mToolbar = findViewById(R.id.navigationBar);
            mFontAdjuster = findViewById(R.id.fontadjusterView);
            mTextToSpeechView = findViewById(R.id.psTextToSpeechView);
            mDownloadEditionDialog = findViewById(R.id.downloadEditionDialog);
            applyFlatDesign();

            // With no theme, both colors are passed as null to the footer.
            String iconColor = toolbarTheme != null ? toolbarTheme.getBottombarIconColor() : null;
            String bgColor = toolbarTheme != null ? toolbarTheme.getToolbarColor() : null;
            navigationFooterView = findViewById(R.id.navigation_footer_view);
            navigationFooterView.setNavigationFooterViewCallback(this);
            navigationFooterView.setTheme(iconColor, bgColor);

            if (mToolbar != null) {

                // Making the toolbar the support action bar ties the options-menu callbacks, and
                // so setupToolbarHeader, to it. Up navigation then reaches onSupportNavigateUp.
                setSupportActionBar(mToolbar);

                mToolbar.setItemClickListener((view, actionItemModel) -> {
                    onToolbarItemClicked(view, actionItemModel);
                });

            }

            mProgressBar = findViewById(R.id.progressBar);

            if (mProgressBar != null) {
                // The spinner stays visible from start-up until loadFragment or a load failure
                // hides it.
                showSpinner(true);
            }
        } catch (Resources.NotFoundException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Copies the launcher's header radius onto the gradient layer of the toolbar curve drawable.
     * When either the layer or the radius style is missing, the drawable is left as it is. For
     * example, topLeft 16 and bottomRight 8 give radii {16,16,tr,tr,8,8,bl,bl}.
     */
    private void applyFlatDesign() {
        try {
            LayerDrawable toolbarCurveDrawable = (LayerDrawable)
                    ContextCompat.getDrawable(this,
                            R.drawable.toolbar_curve_background);

            if (toolbarCurveDrawable != null) {
                GradientDrawable toolbarGradientDrawable = (GradientDrawable) toolbarCurveDrawable.findDrawableByLayerId(R.id.toolbarGradientDrawable);
                if (toolbarGradientDrawable != null && ReaderPluginLauncher.headerRadius != null) {
                    PSRadiusStyle radiusStyle = ReaderPluginLauncher.headerRadius;
                    int topLeft = radiusStyle.topLeft;
                    int topRight = radiusStyle.topRight;
                    int bottomLeft = radiusStyle.bottomLeft;
                    int bottomRight = radiusStyle.bottomRight;


                    // Corner radii as x/y pairs, clockwise from top-left
                    float[] radii = new float[8];
                    radii[0] = radii[1] = topLeft;
                    radii[2] = radii[3] = topRight;
                    radii[4] = radii[5] = bottomRight;
                    radii[6] = radii[7] = bottomLeft;

                    toolbarGradientDrawable.setCornerRadii(radii);
                }

            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

    }

    /**
     * Maps the item's value string to a reader Action. "Previous" and "Prev" are aliases, as are
     * "PageBrowser" and "PageLabel". Unknown values are only logged, and a null item does nothing.
     */
    private void onToolbarItemClicked(View view, ToolbarItemModel item) {
        try {
            if (item != null) {
                switch (item.value) {
                    case "BackButton":
                        // Back goes through onBackPressed, the same path as the up arrow in
                        // onSupportNavigateUp.
                        onBackPressed();
                        break;
                    case "Next":
                        notifyReaderAction(Action.ActionName.OPEN_NEXT_PAGE);
                        break;
                    case "Previous":
                    case "Prev":
                        notifyReaderAction(Action.ActionName.OPEN_PREVIOUS_PAGE);
                        break;
                    case "PageBrowser":
                    case "PageLabel":
                        Action action = new Action(Action.ActionName.TOGGLE_PAGEBROWSER, "FlutterReaderActivity");
                        // The toolbar path passes View.VISIBLE, while the footer label sends the
                        // toggle with no visibility parameter.
                        action.addParam(Action.ActionParam.VISIBILITY, View.VISIBLE);
                        notifyReaderAction(action);
                        break;

                    case "Print":
                        notifyReaderAction(Action.ActionName.PRINT_PAGE);
                        break;

                    case "Share":
                        notifyReaderAction(Action.ActionName.SHARE_PAGE);
                        break;

                    case "TextSize":
                        notifyReaderAction(Action.ActionName.FONT_ADJUSTER);
                        break;
                    case "DoublePage":
                        notifyReaderAction(Action.ActionName.TOGGLE_FIT_TO_WIDTH);
                        break;
                    case "Bookmark":
                        notifyReaderAction(Action.ActionName.ADD_BOOKMARK);
                        break;

                    case "TextToSpeech":
                        notifyReaderAction(Action.ActionName.TOGGLE_TTS_DIALOG);
                        break;

                    case "Puzzle":
                        // Opens a custom view: the fixed page address is passed as URI and the
                        // view name as CUSTOM_VIEW, and the action observer acts on both.
                        Action puzzleAction = new Action(Action.ActionName.OPEN_CUSTOM_VIEW, "FlutterReaderActivity");
                        puzzleAction.addParam(Action.ActionParam.URI,"https://feeds.example/puzzles/crossword/crossword-mini.html");
                        puzzleAction.addParam(Action.ActionParam.CUSTOM_VIEW,"puzzleWebBrowser");
                        notifyReaderAction(puzzleAction);
                        break;

                    default:
                        Log.d(TAG, "onToolbarItemClicked: "  + item.value);
                        break;
                }
            }
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onResume() {

        try {
            if (mReaderManager != null) {
                // Enabled before super.onResume, so the helper handles actions from the moment the
                // activity resumes.
                mReaderManager.getActionManager().enableObserver(actionHelper);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        super.onResume();
    }

    @Override
    protected void onPause() {

        try {
            if(mReaderManager != null)
            {
                // Disabled while paused, so actions posted then are not handled by this activity's
                // helper.
                mReaderManager.getActionManager().disableObserver(actionHelper);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onPause();
    }

    public void loadReader() {

        try {
            // The spinner is shown on every pass, including the second pass after a publication
            // fetch.
            showSpinner(true);

            if(mCurrentEdition != null)
            {
                // An edition with a non-empty page list is used as is. An edition with a null or
                // empty list is fetched again by its guid.
                if(mCurrentEdition.getPages() != null && mCurrentEdition.getPages().size() > 0) {
                    setupReaderFragment(mCurrentEdition);
                }
                else {
                    setupReaderFragment(mCurrentEdition.getEditionGuid());
                }
            } else {
                //Intent has no edition object, load the publication's first edition

                String pubguid = mReaderManager.getConfigManager().getUniqueId();
                // Without options, defaults for the publication are built and their date cleared.
                // Otherwise only the unique id is replaced, so the other options from the intent
                // are kept.
                if(mInitialContentOptions == null)
                {
                    mInitialContentOptions = PSUtils.createDefaultPublicationContentOptions(pubguid);
                    mInitialContentOptions.date = null;
                }
                else
                {
                    mInitialContentOptions.uniqueId = pubguid;
                }

                mReaderManager.getContentManager().getPublication(
                        mInitialContentOptions,
                        new IContentManager.IContentListener<ReaderPublication>() {
                            @Override
                            public void deliverContent(ReaderPublication publication) {
                                // For a non-empty publication, the first edition becomes current
                                // and loadReader runs again, this time taking the edition branch
                                // above.
                                if(publication != null && publication.getEditions().size() > 0) {

                                    mCurrentEdition = publication.getEditions().get(0);
                                    loadReader();
                                }
                                else {
                                    Log.e(TAG,"Publication: " + pubguid + "was invalid or empty");
                                    showSpinner(false);
                                    showAutoDownloadDialog();
                                }
                            }

                            @Override
                            public void failed(ContentException ex) {
                                // On failure the spinner is hidden and nothing else is shown.
                                showSpinner(false);
                            }
                        });
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showAutoDownloadDialog() {
        // The dialog is shown only when the launcher enables it and there is an edition to offer.
        if(ReaderPluginLauncher.shouldShowDownloadOnReadDialogue && mCurrentEdition != null) {
            mDownloadEditionDialog.setVisibility(View.VISIBLE);
            mDownloadEditionDialog.setEditionGuid(mCurrentEdition.getEditionGuid());
        }
    }

    /**
     * When the same edition is already loaded and mContentReady is true, the fragment is neither
     * rebuilt nor updated. Otherwise it is created on first use or given the new collection, and
     * content is marked ready. When loadReader passes mCurrentEdition itself, equals holds, so
     * mContentReady alone decides: on the first load it is false and the fragment gets built.
     */
    private void setupReaderFragment(ReaderEdition readerEdition) {
        try {
            if(mCurrentEdition == null || !mCurrentEdition.equals(readerEdition) ||
                    (!mContentReady)) {

                mCurrentEdition = readerEdition;

                if (mReaderFragment == null) {
                    mReaderFragment = ReaderManager.getReaderLoader().getReaderFragment(
                            mCurrentEdition, mInitialContentOptions, null);
                } else {
                    mReaderFragment.updateCollection(mCurrentEdition, mInitialContentOptions);
                }
                mContentReady = true;
            }
            // The helper was built while the fragment was still null, so these setters keep it
            // pointed at the current fragment and edition. They run even when nothing was rebuilt.
            actionHelper.setReaderFragment(mReaderFragment);
            actionHelper.setCurrentEdition(mCurrentEdition);
            loadFragment((Fragment) mReaderFragment);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reuses the current edition when its id equals the guid. Otherwise it fetches the edition and
     * continues only when the result is a ReaderEdition.
     */
    private void setupReaderFragment(String editionGuid) {
        try {
            if(mCurrentEdition != null && mCurrentEdition.getId().equals(editionGuid))
            {
                setupReaderFragment(mCurrentEdition);
            }
            else {
                mReaderManager.getContentManager().getEdition(
                        editionGuid, new IContentManager.IContentListener<PageCollection>() {
                            @Override
                            public void deliverContent(PageCollection pageCollection) {
                                if (pageCollection instanceof ReaderEdition) {
                                    ReaderEdition readerEdition = (ReaderEdition) pageCollection;
                                    setupReaderFragment(readerEdition);
                                }
                            }

                            @Override
                            public void failed(ContentException ex) {
                                showSpinner(false);
                            }
                        }
                );
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The default overload adds the fragment to the back stack and sets no title.
     */
    public void loadFragment(Fragment fragment) {
        loadFragment(fragment, true, false, null);
    }

    /**
     * The transaction is posted to the UI thread, so callers such as the content-manager callbacks
     * can use this from any thread.
     */
    public void loadFragment(Fragment fragment, boolean addToBackstack, final boolean hidePageBrowser, String title) {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                try {

                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

                    // A PSPopupsReader is inserted, tagged "arg_reader_fragment", only once
                    // content is ready; before that the transaction stays empty but is still
                    // committed. Any other non-null fragment gets the title and is always
                    // inserted.
                    if (fragment instanceof PSPopupsReader) {

                        if (mContentReady) {

                            showSpinner(false);
                            showAutoDownloadDialog();
                            // The options' layoutId must name a container in the current layout
                            // for the replace to succeed.
                            ft.replace(mInitialContentOptions.layoutId, fragment,
                                    "arg_reader_fragment");
                        }

                    } else if (fragment != null) {

                        getSupportActionBar().setTitle(title);
                        ft.replace(mInitialContentOptions.layoutId, fragment);
                        showSpinner(false);
                        showAutoDownloadDialog();
                    }

                    // With the default overload this is true. The entry is unnamed, so a back
                    // press closes the activity (ReaderContainerActivity.onBackPressed).
                    if (addToBackstack == true) {
                        ft.addToBackStack(null);
                    }
                    ft.commit();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Visibility changes run on the UI thread through showView.
     */
    public void showSpinner(boolean show) {
        showView(mProgressBar, show);
    }

    /**
     * A null view is ignored, for example when the layout has no progress bar. Visibility is only
     * changed when it differs, and hiding uses GONE so the view takes no space.
     */
    private void showView(final View view, final boolean show) {
        try {

            runOnUiThread(() -> {
                if (view != null) {
                    if (show && view.getVisibility() != View.VISIBLE) {
                        view.setVisibility(View.VISIBLE);
                    } else if (!show && view.getVisibility() != View.GONE) {
                        view.setVisibility(View.GONE);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends "closeReader" through the launcher's channel with the metering flag and edition guid,
     * then calls super.onDestroy even when that report failed.
     */
    @Override
    protected void onDestroy() {

        try {

            mReaderManager.getActionManager().removeObserver(actionHelper);

            HashMap<String,Object> returnedParameters = new HashMap<String,Object>();

            // The static metering flag is consumed here: when it is true the map carries
            // isMetering true and the flag is reset. The next reader session therefore starts
            // unflagged.
            if(UserMetering.hasExceded)
            {
                returnedParameters.put("isMetering",true);
                UserMetering.hasExceded = false;
            }
            else
            {
                returnedParameters.put("isMetering",false);
            }

            // With no current edition (the publication failed or had none), the guid is null.
            returnedParameters.put("editionguid", mCurrentEdition != null ? mCurrentEdition.getEditionGuid() : null);

            ReaderPluginLauncher.channel.invokeMethod("closeReader",returnedParameters);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Only acts when the toolbar is not already visible. Visibility is switched on when the fade
     * starts, so the toolbar can be seen as its alpha rises to 1.
     */
    @Override
    protected void showNavBar() {
        try {
            if(mToolbar != null && mToolbar.getVisibility() != View.VISIBLE) {
                mToolbar.animate()
                        .alpha(1.0f)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                super.onAnimationStart(animation);
                                try {
                                    if(mToolbar != null) {
                                        mToolbar.setVisibility(View.VISIBLE);
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        })
                        .setDuration(mDuration)
                        .start();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only acts on a visible toolbar. A floating bar becomes GONE and frees its space; otherwise
     * it becomes INVISIBLE and keeps its space. Without animation the switch is immediate and
     * alpha is left unchanged.
     */
    @Override
    protected void hideNavBar(boolean animate, final boolean isFloating) {
        try {
            if(mToolbar != null && mToolbar.getVisibility() == View.VISIBLE) {
                if(animate) {
                    mToolbar.animate()
                            .alpha(0.0f)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    try {
                                        mToolbar.setVisibility(isFloating? View.GONE : View.INVISIBLE);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            })
                            .setDuration(mDuration)
                            .start();
                } else {
                    mToolbar.setVisibility(isFloating? View.GONE : View.INVISIBLE);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Delegates to the reader fragment, so the footer may only ask once a fragment has been
     * created.
     */
    @Override
    public String getPageNumberString(int position) {
        return mReaderFragment.getPageNumberString(position);
    }

    @Override
    public int getTotalPageCount() {
        // Needs a current edition; the footer's page count comes straight from it.
        return mCurrentEdition.getPageCount();
    }

    @Override
    public String getFooterLabel() {
        return getResources().getString(R.string.view_all_pages);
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
     * Actions are dropped when there is no reader manager.
     */
    private void notifyReaderAction(Action action) {

        if(mReaderManager != null) {

            mReaderManager.getActionManager().notify(action);
        }
    }

    /**
     * Uses the same "FlutterReaderActivity" source name as the actions built in
     * onToolbarItemClicked.
     */
    private void notifyReaderAction(Action.ActionName actionName) {
        notifyReaderAction(new Action(actionName, "FlutterReaderActivity"));
    }

}
